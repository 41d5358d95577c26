/*
 * Holds a driver's native metadata: the packages and option sets read from or written to a Native
 * XML document, plus a cache of fields keyed by native type name. read checks the version
 * attributes, then readBody hands Options to readOptions and Packages to readPackages.
 * readPackages builds each package through the subclass's newPackage and installs them with
 * setPackages, and write and writeNative produce the same structure. updateSchema fills the field
 * cache from the subclass's indexed accessors, and getField fills it on demand; both create fields
 * on the root object of the prototype package made at construction. packages is null until
 * setPackages runs, so validate, writeNative and the package accessors need a read or a
 * setPackages call first.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.schematool.Schema;
import com.ellefen.cassandracloud.adapter.schematool.Table;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.map.SqlTypeMap;
import com.ellefen.cassandracloud.sql.types.JdbcTypes;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import javanet.staxutils.IndentingXMLStreamWriter;

public abstract class NativeMetadata extends MetadataElement {

	static String revision = "$Revision$";

	final MetaDatabase driver;

	private MetadataPackage[] packages;
	/**
	 * Name index kept beside the packages array; setPackages adds the entries, and with duplicate
	 * names the later package wins in the map while both stay in the array.
	 */
	private final HashMap<String, MetadataPackage> packagesByName = new HashMap<String, MetadataPackage>(); 

	/**
	 * The format version that writeNative writes and that read requires.
	 */
	private final int version = 11;
	
	private final HashMap<String, OptionSet> optionSets = new HashMap<String, OptionSet>();
	
	/**
	 * Package created at construction; it supplies the root object.
	 */
	protected MetadataPackage prototypePackage;

	/**
	 * The object from which cached fields are created.
	 */
	DbObject rootObject;
	
	/**
	 * Cache of fields by name.
	 */
	HashMap<String, NativeField> fieldCache;

	private boolean loaded;

	protected NativeMetadata(MetaDatabase driver) {
		this.driver = driver;
		// newPackage is abstract and is called from this constructor, so a subclass's override
		// runs before that subclass's own field initializers.
		prototypePackage = newPackage();
		rootObject = prototypePackage.getRootObject();
		fieldCache = new HashMap<String, NativeField>();
	}

	public void updateSchema(Listener listener) {
		// Field i is created with index i and cached under its name, replacing any entry that
		// getField created earlier for that name.
		int n = getFieldCount();
		for (int i = 0; i < n; i++) {
			String name = getFieldName(i);
			NativeField f = rootObject.createField(name, i);
			fieldCache.put(name, f);
		}
	}

	public MetaDatabase getDriver() {
		return driver;
	}

	final NativeField getField(String fieldName) {
		NativeField f = fieldCache.get(fieldName);
		if (f == null) {
			// A name not yet cached is created on the root object with index 0 and stored, so
			// later lookups for the same name return the same instance.
			f = rootObject.createField(fieldName, 0);
			fieldCache.put(fieldName, f);
		}
		return f;
	}

    protected abstract MetadataPackage newPackage();
	
	public OptionSet getOptionSet(String name) {
		return optionSets.get(name);
	}

	public void addOptionSet(OptionSet optionSet) {
		optionSets.put(optionSet.getName(), optionSet);
	}

	public MetadataPackage getPackage(String name) {
		return packagesByName.get(name);
	}

	/**
	 * Reads the native metadata document. Returns false if its versions do not match.
	 */
	public boolean read(String label, InputStream inStream, String packagePrefix) throws DriverException {
		XMLInputFactory factory = Listener.createInputFactory();
		try {
			XMLStreamReader xmlReader = factory.createXMLStreamReader(inStream, "UTF-8");
			int eventType = xmlReader.next();
			while (eventType != XMLStreamReader.END_DOCUMENT) {
				switch (eventType) {
					case XMLStreamReader.START_ELEMENT: {
						requireStartElement(xmlReader, "Native");
						// Missing version attributes read as 0.
						int version = readIntAttribute(xmlReader, null, "version", 0);
						int nativeVersion = readIntAttribute(xmlReader, null, "nativeVersion", 0);
						// A missing or zero nativeVersion is an error, not a version mismatch.
						if (nativeVersion == 0) {
							throw ErrorFactory.withArguments(9547, new Object[] { packagePrefix, packagePrefix });							
						}
						// Example: a document with version 10 against the required 11 returns
						// false before readBody runs, leaving packages and option sets unchanged.
						if (version != this.version) {
							return false;
						}
						if (getNativeVersion() != nativeVersion) {
							return false;
						}
						readBody(xmlReader);
						break;
					}
				}
				eventType = xmlReader.next();
			}
			xmlReader.close();
			return true;
		} catch (XMLStreamException e) {
			// XML errors are rethrown as driver errors through ErrorFactory.
			throw ErrorFactory.xmlError(e);
		}
	}

	/**
	 * Runs the validation hook, then validates every package.
	 */
	public void validate(Listener listener, ArrayList<Schema> schemas) {
		// The hook runs first, so a subclass can prepare state before the packages are checked.
		beforeValidate(schemas);
		for (int i = 0, n = packages.length; i < n; i++) {
			MetadataPackage p = packages[i];
			p.validate();
		}
	}

	public void readBody(XMLStreamReader xmlReader) throws XMLStreamException {
		int eventType = xmlReader.next();
		// Loops until the Native end tag, which it reaches only because readOptions and
		// readPackages each consume their own end tag.
		while (eventType != XMLStreamReader.END_ELEMENT) {
			switch (eventType) {
				case XMLStreamReader.START_ELEMENT: {
					// Options is recognized by name; any other child must be Packages, or
					// requireStartElement rejects it.
					if (xmlReader.getLocalName().equals("Options")) {
						readOptions(xmlReader);
					} else {
						requireStartElement(xmlReader, "Packages");
						readPackages(xmlReader);
					}
				}
			}
			eventType = xmlReader.next();
		}		
	}

	protected void readOptions(XMLStreamReader xmlReader) throws XMLStreamException {
		int eventType = xmlReader.next();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			switch (eventType) {
				case XMLStreamReader.START_ELEMENT: {
					requireStartElement(xmlReader, "OptionSet");
					OptionSet optionSet = new OptionSet();
					optionSet.readFrom(xmlReader);
					// An option set whose name is already present replaces the earlier one.
					optionSets.put(optionSet.name, optionSet);
				}
			}
			eventType = xmlReader.next();
		}
	}

	protected void readPackages(XMLStreamReader xmlReader) throws XMLStreamException {
		ArrayList<MetadataPackage> packages = new ArrayList<MetadataPackage>();
		int eventType = xmlReader.next();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			switch (eventType) {
				case XMLStreamReader.START_ELEMENT: {
					requireStartElement(xmlReader, "Package");
					MetadataPackage pkg = newPackage();
					pkg.readFrom(xmlReader);
					packages.add(pkg);
				}
			}
			eventType = xmlReader.next();
		}
		// The packages array is replaced as a whole once the Packages element has been read.
		setPackages(packages);
	}

	public void setPackages(ArrayList<? extends MetadataPackage> packages) {
		this.packages = new MetadataPackage[packages.size()];
		packages.toArray(this.packages);
		for (MetadataPackage p : this.packages) {
			packagesByName.put(p.getName(), p);
		}
	}

	public void write(OutputStream out) {
		XMLStreamWriter xmlWriter;
		XMLOutputFactory factory = Listener.createOutputFactory();
		try {
			xmlWriter = factory.createXMLStreamWriter(out, "UTF-8");
			// Output goes through an indenting wrapper, so the document is written with line
			// breaks and indentation.
			IndentingXMLStreamWriter indentWriter = new IndentingXMLStreamWriter(xmlWriter);
			indentWriter.writeStartDocument();
			writeNative(indentWriter);
			indentWriter.writeEndDocument();
			indentWriter.flush();
			indentWriter.close();
		} catch (XMLStreamException e) {
			throw ErrorFactory.xmlError(e);
		}
	}

	/*
	 * Writes the Native element with its option sets and packages.
	 */
	final void writeNative(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("Native");
		xmlWriter.writeNamespace(null, "http://metadata.example/cloud/native");
		xmlWriter.writeAttribute("version", Integer.toString(version));
		xmlWriter.writeAttribute("nativeVersion", Integer.toString(getNativeVersion()));
		// Extras come after the version attributes and before Options, as the writeExtras contract
		// states.
		writeExtras(xmlWriter);
		// Options is left out when no option sets exist, and readBody accepts its absence;
		// Packages is always written, even when empty.
		if (!optionSets.isEmpty()) {
			xmlWriter.writeStartElement("Options");
			for (OptionSet optionSet : optionSets.values()) {
				optionSet.writeTo(xmlWriter);
			}
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeStartElement("Packages");
		for (MetadataPackage pkg : packages) {
			pkg.writeTo(xmlWriter);
		}
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	/**
	 * Allows driver implementations to write additional data before the OptionSets 
	 * section of the XML output. 
	 */
	protected void writeExtras(XMLStreamWriter xmlWriter) throws XMLStreamException {
		// NOP by default
	}

	public MetadataPackage getPackageAt(int index) {
		// The index must lie between 0 and getPackageCount() - 1, or the array access throws.
		return packages[index];
	}

	public int getPackageCount() {
		return packages.length;
	}

	public MetadataPackage findPackage(String name) {
		// Same lookup as getPackage; both return null for an unknown name.
		return packagesByName.get(name);
	}

	/**
	 * Hook called before the packages are validated.
	 */
	protected void beforeValidate(ArrayList<Schema> schemas) throws DriverException {
		// NOP by default.
	}

	public boolean isEnabled() {
		return true;
	}

	public int getMaxRows() {
		return 0;
	}

	/****************************************************************
	 * Check whether or not the refresh mode specified is supported
	 * @throws SqlException with invalid refresh mode
	 ****************************************************************/
	public void checkRefreshMode(int refreshMode) throws DriverException {
		// Modes 0 through 4 pass; any other value is rejected with an error naming REFRESH_MODE.
		switch (refreshMode) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			throw ErrorCheck.withArguments(9087, new Object[] { "REFRESH_MODE" });
		}
	}

	/**
	 * Accepts every table by default.
	 */
	public boolean accepts(Table target) throws DriverException {
		return true;
	}

	public boolean supportsBatch() {
		return true;
	}
	
	public boolean supportsSchemas() {
		return true;
	}

	public boolean supportsProcedures() {
		return false;
	}

	public abstract int getFieldCount();

	public abstract String getFieldName(int fieldId);

	public abstract int getObjectCount();

	public abstract int getFieldFlags(int fieldId);

	public abstract String getFieldLabel(int fieldId);

	public abstract int getFieldType(int fieldId);

	public abstract Integer getFieldLength(int fieldId);

	public abstract Integer getFieldScale(int fieldId);

	public abstract String getFieldDefault(int fieldId);

	public abstract Boolean isFieldNullable(int fieldId);

	public abstract Boolean isFieldUnique(int fieldId);

	public abstract Boolean isFieldGenerated(int fieldId);
	
	public abstract Boolean isFieldUpdateable(int fieldId);

	public abstract String getFieldTypeName(int fieldId);

	public abstract Integer getFieldPrecision(int fieldId);

	public abstract Integer getFieldDisplaySize(int fieldId);

	public abstract Integer getFieldRadix(int fieldId);

	public abstract Integer getFieldSqlType(int fieldId);

	public abstract Integer getSqlTypeOf(NativeField f);

	public abstract Integer applyField(NativeField f);

	public abstract int getNativeVersion();

	public abstract String getNativeName();

	protected abstract void loadObjects(Listener listener);

	protected void refreshField(Listener listener, boolean refreshFlag) {
		// The flag is not used by default.
		loadObjects(listener);
	}

	public abstract String getVersionString();
	
	public abstract String getCatalogName();

	public Integer getJdbcType(int fieldId) {
		// Picks one of two fixed codes, depending on whether JdbcTypes reports the field's type as
		// numeric.
		if (JdbcTypes.isNumeric(getFieldType(fieldId))) {
			return SqlTypeMap.jdbcType(3);
		}
		return SqlTypeMap.jdbcType(0);
	}

}
