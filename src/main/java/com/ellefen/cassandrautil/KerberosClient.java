/*
 * Runs the client side of a Kerberos SASL exchange as the Subject obtained at login. Calls must
 * come in order: login sets the subject, createInitialToken builds the GSS context, processToken
 * handles each server token, and dispose releases the context. Every GSS step goes through run,
 * which executes it as the subject and turns its failures into UtilException code 1004.
 */
package com.ellefen.cassandrautil;

import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Client side of SASL GSSAPI (RFC 4752) on the JDK's GSS-API, with credentials from a JAAS login.
 * The tokens of the context establishment are exchanged first; the last exchange answers the
 * server's security layer offer with no security layer and the user name as authorization id.
 */
public class KerberosClient {

    /**
     * Bit of the security layer mask that stands for no layer; it must be present in the server's
     * offer and is sent back as the only choice.
     */
    private static final int LAYER_NONE = 1;

    private final String servicePrincipal;
    private final String loginConfigName;
    private Subject subject;
    private GSSContext context;
    private String userName;

    KerberosClient(String servicePrincipal, String loginConfigName) {
        this.servicePrincipal = servicePrincipal;
        this.loginConfigName = loginConfigName;
    }

    public void login() throws UtilException {
        try {
            LoginContext login = new LoginContext(loginConfigName);
            login.login();
            subject = login.getSubject();
        } catch (Exception e) {
            throw new UtilException(1004, e.getMessage());
        }
    }

    private KerberosPrincipal principal() {
        // Takes the first Kerberos principal of the subject, so login must have run first; a
        // subject without one makes next throw.
        return subject.getPrincipals(KerberosPrincipal.class).iterator().next();
    }

    public String getPrincipalName() {
        String name = principal().getName();
        // Drops everything from the last '@' on: svc@REALM gives svc.
        return name.substring(0, name.lastIndexOf('@'));
    }

    public String getRealm() {
        return principal().getRealm();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Starts the security context; the server's first token, if any, is passed as challenge.
     */
    public byte[] createInitialToken(byte[] challenge) throws UtilException {
        return run(() -> {
            GSSManager manager = GSSManager.getInstance();
            Oid krb5 = new Oid("1.2.840.113554.1.2.2");
            context = manager.createContext(manager.createName(servicePrincipal, new Oid("1.2.840.113554.1.2.2.1")),
                    krb5, null, GSSContext.DEFAULT_LIFETIME);
            context.requestMutualAuth(true);
            // A null challenge becomes an empty token, so the client produces the first token
            // itself.
            byte[] in = challenge == null ? new byte[0] : challenge;
            return context.initSecContext(in, 0, in.length);
        });
    }

    /**
     * Answers a server token. layers is the mask of security layers the client accepts.
     */
    public byte[] processToken(byte[] token, int len, int layers) throws UtilException {
        return run(() -> {
            // Until the context is established, server tokens continue the handshake; a null
            // output means there is nothing to send and is returned as an empty array.
            if (!context.isEstablished()) {
                byte[] out = context.initSecContext(token, 0, len);
                return out == null ? new byte[0] : out;
            }
            byte[] offer = context.unwrap(token, 0, len, new MessageProp(0, false));
            // The no-layer bit must be set both in the server's mask and in the caller's layers:
            // offer 0x07 with layers 1 passes, while layers 2 gives 0 and fails.
            if (offer.length != 4 || 0 == (offer[0] & layers & LAYER_NONE)) {
                throw new UtilException(1004, "no common security layer");
            }
            byte[] id = userName == null ? new byte[0] : userName.getBytes(StandardCharsets.UTF_8);
            byte[] answer = new byte[4 + id.length];
            // Bytes 1 to 3 stay zero, and the authorization id, empty when userName is null,
            // starts at byte 4.
            answer[0] = LAYER_NONE;
            System.arraycopy(id, 0, answer, 4, id.length);
            return context.wrap(answer, 0, answer.length, new MessageProp(0, false));
        });
    }

    public void dispose() throws UtilException {
        try {
            if (context != null) {
                context.dispose();
            }
        } catch (Exception e) {
            throw new UtilException(1004, e.getMessage());
        }
    }

    private byte[] run(PrivilegedExceptionAction<byte[]> action) {
        try {
            // UtilException is unchecked, so doAs passes it through unwrapped; checked exceptions
            // such as GSSException arrive wrapped, and the message is taken from their cause.
            return Subject.doAs(subject, action);
        } catch (UtilException e) {
            throw e;
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof UtilException) {
                throw (UtilException) cause;
            }
            throw new UtilException(1004, cause.getMessage());
        }
    }
}
