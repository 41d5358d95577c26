/*
 * Maps driver failures (server messages, restriction codes, I/O and other library exceptions) onto
 * DriverException objects that carry a message, a SQLSTATE string and a numeric code, mostly from
 * the 11000 range. Most builders log at CONFIG level first: some through the inherited logger, the
 * static ones and createNoResponseError through ErrorCheck.logger, and the connection, metadata
 * and authentication ones through LogUtil. Nearly all return the exception for the caller to
 * throw; throwServerError throws it itself. lookupSqlState converts native numeric codes through a
 * static table and falls back to the general-error state.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandrautil.LogUtil;
import com.ellefen.cassandrautil.UtilException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class CassandraErrorFactory extends ErrorFactory
{
    private static String revision = "$Revision$";

    /**
     * SQLSTATE values follow the standard classes: 08 for connection, 22 for data, 23 for
     * integrity, 28 for authorization, HY for general and 01 for warnings.
     */
    static final String SQLSTATE_CONNECTION_FAILED="08001";
    static final String SQLSTATE_COMMUNICATION_ERROR="08S01";
    static final String SQLSTATE_GENERAL_ERROR="HY000";
    static final String SQLSTATE_TIMEOUT="HYT00"; // Query or response timeout
    static final String SQLSTATE_CONNECTION_TIMEOUT="HYT01";
    static final String SQLSTATE_INVALID_AUTHORIZATION="28000";
    static final String SQLSTATE_INTEGRITY_VIOLATION="23000";
    static final String SQLSTATE_REJECTED_CONNECTION="08004";
    static final String SQLSTATE_NUMERIC_OUT_OF_RANGE="22003";
    static final String SQLSTATE_STRING_TRUNCATION="22001";
    static final String SQLSTATE_DUPLICATE_ROWS_WARNING="01S03";

    /**
     * Driver codes for the DriverException code field; several builders pass 0 instead when no
     * specific code applies.
     */
    static final int ERROR_IO=11000;
    static final int ERROR_CODE_11001=11001;
    static final int ERROR_URI_SYNTAX=11002;
    static final int ERROR_XML_STREAM=11003;
    static final int ERROR_PRIVILEGED_ACTION=11004;
    static final int ERROR_UNKNOWN_HOST=11006;
    static final int ERROR_AUTHENTICATION=11007;
    static final int ERROR_UTIL=11008;
    static final int ERROR_NULL_VALUE=11009;
    static final int ERROR_PRIMARY_KEY_UPDATE=11010;
    static final int ERROR_PROTOCOL=11011;
    static final int ERROR_DUPLICATE_ROWS=11012;
    static final int ERROR_ROW_POSITION=11013;
    static final int ERROR_SERVER=11014;
    static final int ERROR_METADATA=11015;
    static final int ERROR_CONNECTION=11016;
    static final int ERROR_NO_RESPONSE=11017;

    static final String NULL_VALUE_MESSAGE="Attempted to set a null value in a non-nullable column";
    static final String PRIMARY_KEY_UPDATE_MESSAGE="Attempted to modify a column in the Primary Key";
    static final String UNDETERMINED_ERROR_MESSAGE="Undetermined Error";
    static final String ROW_POSITION_MESSAGE="Attempted to update or delete a row by position without specifying the value of the data at that position";
    
    /**
     * Maps two native numeric codes to data-exception states; it is filled once in the static
     * block below and read by lookupSqlState.
     */
    private static final HashMap<Integer,String> sqlStateByErrorCode;
    
    /**
     * Second message argument of error 9270 in malformedValue.
     */
    static String schemaMapNote = "Note: CREATE/DROP/ALTER TABLE statements must be executed using the native escape syntax. The schema map must then be refreshed for the effects of the operation to be visible. Consult the " +
    		                      "product documentation for details.";
    
    static {

        sqlStateByErrorCode = new HashMap<Integer,String>();
        sqlStateByErrorCode.put(-2147204303,SQLSTATE_STRING_TRUNCATION);
        sqlStateByErrorCode.put(-2147204305,SQLSTATE_NUMERIC_OUT_OF_RANGE);

    }

    public CassandraErrorFactory( Logger lgr )
    {
        super(lgr);
    }


    /**
     * The one server text about nulls inside collections becomes the integrity-violation message;
     * any other text passes through unchanged with HY000. The code is 0 either way, and type must
     * not be null because equals is called on it.
     */
    public DriverException createServerException( String type) {

        if(logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,logger.getName(),"CassandraError.serverException","Server Exception",type);
        }

        DriverException se;

        String sqlState;

        if(type.equals("null is not supported inside collections")) {
            sqlState = SQLSTATE_INTEGRITY_VIOLATION;
            type = NULL_VALUE_MESSAGE;

            se = new DriverException(null,type,sqlState,0);

        } else {

            sqlState = SQLSTATE_GENERAL_ERROR;

            se = new DriverException(null,type,sqlState,0);

        }

        return se;
    }


    public DriverException createRestrictionException( int type) {

        String text;
        String sqlState;
        int code;

        // The three known codes keep their own value and get state 23000; any other number yields
        // Undetermined Error with HY000 and code 0.
        switch(type) {

        case ERROR_NULL_VALUE:
            text=NULL_VALUE_MESSAGE;
            sqlState=SQLSTATE_INTEGRITY_VIOLATION;
            code = ERROR_NULL_VALUE;
            break;

        case ERROR_PRIMARY_KEY_UPDATE:
            text=PRIMARY_KEY_UPDATE_MESSAGE;
            sqlState=SQLSTATE_INTEGRITY_VIOLATION;
            code = ERROR_PRIMARY_KEY_UPDATE;
            break;
            
        case ERROR_ROW_POSITION:
            text=ROW_POSITION_MESSAGE;
            sqlState=SQLSTATE_INTEGRITY_VIOLATION;
            code = ERROR_ROW_POSITION;
            break;

        default:

            text = UNDETERMINED_ERROR_MESSAGE;
            sqlState = SQLSTATE_GENERAL_ERROR;
            code = 0;
            break;
        }


        if(logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,logger.getName(),"CassandraError.restrictionException","Restriction Exception",text);
        }

        return new DriverException(null,text,sqlState,code);

    }

    public DriverException fromIOException( IOException io, boolean connecting) {

        if(logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,logger.getName(),"CassandraError.ioException","IO Exception",io);
        }

        String text=io.getMessage();
        String sqlState=SQLSTATE_GENERAL_ERROR;
        int code=ERROR_IO;

        // Timeouts and socket failures, including ConnectException as a SocketException subclass,
        // get HYT01 while connecting and HYT00 otherwise, keeping code 11000. An unknown host
        // keeps HY000 but gets a prefixed message and code 11006, and anything else is HY000 with
        // 11000. The IOException is not attached as cause.
        if(io instanceof SocketTimeoutException||io instanceof SocketException) {
            if(connecting) {
                sqlState = SQLSTATE_CONNECTION_TIMEOUT;
            } else {
                sqlState = SQLSTATE_TIMEOUT;
            }
            return new DriverException(null,text,sqlState,code);
        } else if(io instanceof UnknownHostException) {
            text = "Unknown host: "+text;
            code = ERROR_UNKNOWN_HOST;
        }

        return new DriverException(null,text,sqlState,code);
    }

    public DriverException fromUtilException( UtilException ute ) {

        if(logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,logger.getName(),"CassandraError.utilException","Util Exception",ute);
        }

        return new DriverException(null,ute.getMessage(),SQLSTATE_GENERAL_ERROR,ERROR_UTIL);

    }

    /**
     * Same as fromUtilException except for the communication-error state 08S01.
     */
    public DriverException fromUtilCommunicationException( UtilException ute ) {

        if(logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,logger.getName(),"CassandraError.utilException","Util Exception",ute);
        }

        return new DriverException(null,ute.getMessage(),SQLSTATE_COMMUNICATION_ERROR,ERROR_UTIL);

    }

    public DriverException fromXmlStreamException( XMLStreamException xse ) {

        if(logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,logger.getName(),"CassandraError.xmlStreamException","XML Stream Exception",xse);
        }

        String sqlState=SQLSTATE_GENERAL_ERROR;

        // Unlike the I/O and util builders, this passes the original exception as cause.
        return new DriverException(xse,xse.getMessage(),sqlState,ERROR_XML_STREAM);
    }

    public DriverException fromUriSyntaxException( URISyntaxException use) {

        if(logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,logger.getName(),"CassandraError.uriSyntaxException","URI Syntax Exception",use);
        }

        String sqlState=SQLSTATE_GENERAL_ERROR;

        return new DriverException(use,use.getMessage(),sqlState,ERROR_URI_SYNTAX);

    }

    public DriverException fromPrivilegedActionException(PrivilegedActionException pae) {

        String msg = pae.getMessage();
        String sqlState=SQLSTATE_GENERAL_ERROR;

        if(logger.isLoggable(Level.CONFIG)) {
            // Logs through log rather than logp, so the message and throwable go out without an
            // explicit source method.
            logger.log(Level.CONFIG,msg,pae);
        }

        return new DriverException(pae,msg,sqlState,ERROR_PRIVILEGED_ACTION);
    }

    public DriverException fromException( Exception e) {
        // Keeps e as the cause with HY000 and code 0; no message argument is given here, and
        // nothing is logged.
        return new DriverException(e,SQLSTATE_GENERAL_ERROR,0);
    }

    public static  String lookupSqlState(Integer code, Logger logger) {

        String sqlState=SQLSTATE_GENERAL_ERROR;

        // A null code gives HY000 without a lookup, and an unmapped one is logged at FINE and also
        // gives HY000. For example, -2147204305 maps to 22003.
        if(code!=null) {
            sqlState=sqlStateByErrorCode.get(code);
            if(sqlState==null) {
                if(logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE,logger.getName(),"CassandraError.parseSqlState","unmapped error code: "+code);
                }
                sqlState=SQLSTATE_GENERAL_ERROR;
            }
        }
        return sqlState;
    }
    /**
     * Static, so it logs through ErrorCheck.logger rather than an instance logger.
     */
    public static DriverException createProtocolError() {
        
        
        String text="Protocol error";
        String sqlState=SQLSTATE_GENERAL_ERROR;

        if(ErrorCheck.logger.isLoggable(Level.CONFIG)) {
            ErrorCheck.logger.log(Level.CONFIG,text);
        }
        
        return new DriverException(null,text,sqlState,ERROR_PROTOCOL);
        
    }
    public DriverException createNoResponseError() {
        
        
        String text="The server failed to respond to the connection request.  Please verify the host and port specified.  The non-thrift based Cassandra client port should be used, which on default Cassandra installs is 9042.";
        // State 08001 and code 11017; although this is an instance method, it logs through
        // ErrorCheck.logger.
        String sqlState=SQLSTATE_CONNECTION_FAILED;

        if(ErrorCheck.logger.isLoggable(Level.CONFIG)) {
            ErrorCheck.logger.log(Level.CONFIG,text);
        }
        
        return new DriverException(null,text,sqlState,ERROR_NO_RESPONSE);
        
    }
    public static DriverException createDuplicateRowsError( String columnName) {
        
        
        String text="Duplicate values for "+columnName+" were found in the the table which could result in multiple rows affected.";
        // Carries the warning state 01S03 and code 11012; columnName is concatenated as given, so
        // null appears as the text null.
        String sqlState=SQLSTATE_DUPLICATE_ROWS_WARNING;

        if(ErrorCheck.logger.isLoggable(Level.CONFIG)) {
            ErrorCheck.logger.log(Level.CONFIG,text);
        }
        
        return new DriverException(null,text,sqlState,ERROR_DUPLICATE_ROWS);
        
    }
    /**
     * Always throws. The null-in-collection text gets the integrity message with code 0; anything
     * else gets HY000, code 11014 and a prefix, so errorCode 5 with details x reads Cassandra code
     * 5 - x. details must not be null.
     */
    public static void throwServerError(int errorCode, String details) throws DriverException {

        if(ErrorCheck.logger.isLoggable(Level.CONFIG)) {
            ErrorCheck.logger.logp(Level.CONFIG,ErrorCheck.logger.getName(),"CassandraError.serverException","Server Exception",details);
        }

        
        String sqlState;

        if(details.equals("null is not supported inside collections")) {
            sqlState = SQLSTATE_INTEGRITY_VIOLATION;
            details = NULL_VALUE_MESSAGE;

            throw new DriverException(null,details,sqlState,0);

        } else {

            sqlState = SQLSTATE_GENERAL_ERROR;
            details="Cassandra code "+errorCode+" - "+details;

            throw new DriverException(null,details,sqlState,ERROR_SERVER);

        }
    }
    public DriverException createConnectionError( String details )
    {
        // The details are logged at CONFIG and used unchanged as the message.
        LogUtil.log(Level.CONFIG,logger,"CassandraError.connectionError",details);
        
        return new DriverException(null,details,SQLSTATE_CONNECTION_FAILED,ERROR_CONNECTION);
    }
    
    public DriverException createMetadataError( String details )
    {
        LogUtil.log(Level.CONFIG,logger,"CassandraError.metadataError",details);        
        
        return new DriverException(null,details,SQLSTATE_GENERAL_ERROR,ERROR_METADATA);        
    }
    
    public DriverException createAuthenticationError( String details )
    {
        LogUtil.log(Level.CONFIG,logger,"CassandraError.authenticationError",details);
        
        // Authentication errors use the rejected-connection state 08004 with code 11007, which
        // createAuthenticationFailedError shares.
        return new DriverException(null,details,SQLSTATE_REJECTED_CONNECTION,ERROR_AUTHENTICATION);
    }

    public DriverException createAuthenticationFailedError( String name, String details )
    {   
        // Joins the database name and the error into one message: name db1 with details bad
        // password gives Authentication FAILED for database name: db1, with error: bad password.
        String text="Authentication FAILED for database name: "+name+", with error: "+details;
        
        LogUtil.log(Level.CONFIG,logger,"CassandraError.authenticationFailedError",text);
        
        return new DriverException(null,text,SQLSTATE_REJECTED_CONNECTION,ERROR_AUTHENTICATION);
    }


    public static DriverException malformedValue( String value )
    {
        // Delegates to ErrorCheck with message number 9270, passing the value and schemaMapNote as
        // its two arguments.
        return ErrorCheck.createError(9270,new String[] {value, schemaMapNote});            
    }
}
