/*
 * Reads the bytes of one fixed helper class from wherever this loader's own class file lives, a
 * directory or a jar, and defines that class through this loader. The location comes from the
 * resource URL of this class: the path of this class's file is swapped for the helper's path, so
 * the helper must sit beside it in the same tree or archive. An unknown URL scheme, any exception
 * or a stream that ends early makes loadUtilClass return null instead of throwing.
 */
package com.ellefen.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class UtilClassLoader extends ClassLoader
{

    public Class loadUtilClass() {

        final String utilClassName = "com.ellefen.util.UtilType2DLLInterface";
        byte[] classBuffer = null;
        int bytesRead = 0, totalBytesRead = 0;
        Class utilClass = null;
        InputStream is = null;
        JarFile jarFile = null;

        try {
            final String className = this.getClass().getName();
            final String baseClassName =
                    className.substring(className.lastIndexOf('.') + 1);
            // The name is resolved relative to this class's package, so the URL points at this
            // very class file.
            final URL url = this.getClass().getResource(baseClassName + ".class");
            final String classFilePath =
                    className.replace('.', '/') + ".class";
            // Escapes such as "%20" turn back into characters; a '+' stays one.
            final String urlPath = URLDecoder.decode(url.toString().replace("+", "%2B"), "UTF-8");
            final String utilClassFilePath =
                    utilClassName.replace('.', '/') + ".class";            

            // For a file URL, cutting 5 characters from "file:/home/x" leaves "/home/x" on Unix,
            // while cutting 6 from "file:/C:/x" also drops the slash, so a Windows path starts
            // with its drive letter.
            if (urlPath.startsWith("file:/")) {
                final String filePath = urlPath.substring(File.separatorChar == '/' ? 5 : 6).replaceAll(classFilePath, utilClassFilePath);                
                File utilClassFile = new File(filePath);
                
                is = new FileInputStream(utilClassFile);
                classBuffer = new byte[(int) utilClassFile.length()]; 
            } else if (urlPath.startsWith("jar:file:/")) {
                final String path = urlPath.substring(File.separatorChar == '/' ? 9 : 10);
                // For a path such as "/a/b.jar!/com/x/Y.class", pos+3 ends just after "jar" and
                // gives "/a/b.jar", while pos+5 skips "jar!/" and gives the entry name
                // "com/x/Y.class".
                final int pos = path.indexOf("jar!");
                final String jarFilePath = path.substring(0, pos + 3);
                final String utilClassJarEntryPath = path.substring(pos + 5).replaceAll(classFilePath, utilClassFilePath);
                
                jarFile = new JarFile(jarFilePath);               
                ZipEntry utilClassEntry = jarFile.getEntry(utilClassJarEntryPath);
                is = jarFile.getInputStream(utilClassEntry);
                classBuffer = new byte[(int) utilClassEntry.getSize()];
            } else {
                return null;
            }

            // A single read may return fewer bytes than asked for, so this loops until the buffer
            // is full. A result of -1 before then means the stream was shorter than its recorded
            // size.
            while (totalBytesRead < classBuffer.length) {
                bytesRead = is.read(classBuffer, totalBytesRead,
                        classBuffer.length - totalBytesRead);
                if (bytesRead > 0) {
                    totalBytesRead += bytesRead;
                } else if (bytesRead < 0) {
                    return null;
                }
            }
            // An existing class is reused because defining the same name twice in one loader
            // throws.
            if (findLoadedClass(utilClassName) == null) {
                utilClass = defineClass(utilClassName, classBuffer, 0, classBuffer.length);
            } else {
                utilClass = findLoadedClass(utilClassName);
            }
        } catch (Exception e) {
            // problem loading class from URL, cannot load class!
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            if (jarFile != null){
                try {
                    jarFile.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            classBuffer = null;
        }
        
        return utilClass;
    }
}
