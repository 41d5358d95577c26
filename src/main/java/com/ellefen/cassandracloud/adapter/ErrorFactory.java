/*
 * Turns adapter error conditions into DriverException objects by pairing a fixed numeric code with
 * message arguments and handing them to the inherited ErrorCheck helpers. Every method returns the
 * exception instead of throwing it, so callers write throw errorFactory.invalidValue(key), as
 * AdapterOptions and PropertyParser do. Instance and static factories both exist; the static ones
 * can be called without a factory because they use only the static helpers. Arguments are packed
 * into arrays in the order the message expects, with ints autoboxed.
 */
package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;

import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class ErrorFactory
        extends ErrorCheck {

    static String revision = "$Revision$";

    /**
     * Set once by the constructor and exposed directly to callers that hold the factory.
     */
    public final Logger logger;

    public ErrorFactory(Logger logger) {
        this.logger = logger;
    }

    /*
     * Reports that a value is out of a range.
     */
    public DriverException outOfRange(String type, int min, int max) {
        // Arguments go in as type, min, max; for example outOfRange("size", 1, 5) packs {"size",
        // 1, 5}.
        return errorWithArgs(9514, new Object[]{type, min, max});
    }

    public DriverException badIndexRange(int offset, int width) {
        return errorWithArgs(9518, new Object[]{offset, width});
    }

    public DriverException badIndex(int offset) {
        return errorWithArgs(9501, new Object[]{offset});
    }

    public DriverException unknownIdentifier(String key) {
        // PropertyParser raises this for a key that has no entry in its map of known keys.
        return errorWithArgs(9502, new Object[]{key});
    }

    public DriverException invalidValue(String key) {
        // Shared by option validation: AdapterOptions uses it for values outside the allowed set
        // and PropertyParser.getInt for text that Integer.parseInt rejects.
        return errorWithArgs(9503, new Object[]{key});
    }

    public DriverException mismatch(String key1, String key2) {
        return errorWithArgs(9551, new Object[]{key1, key2});
    }

    public DriverException duplicateName(String object) {
        return errorWithArgs(9504, new Object[]{object});
    }

    public DriverException notSupported() {
        // AdapterOptions returns this when uppercase identifiers are requested together with
        // lower-case identifier case.
        return error(9553);
    }

    public DriverException notInitialized() {
        return error(9505);
    }

    public DriverException closed() {
        return error(9506);
    }

    /**
     * Wraps an unexpected Java exception, reporting its message.
     */
    public DriverException wrapException(Exception error) {
        // Only the message text is carried, and it may be null when the exception was built
        // without one; unlike xmlError, the exception itself is not attached as a cause.
        String message = error.getMessage();
        return errorWithArgs(9513, new Object[]{message});
    }

    public DriverException unexpectedEnd() {
        return error(9516);
    }

    public static DriverException missingValue() {
        return error(9515);
    }

    public static DriverException xmlError(XMLStreamException error) {
        String message = error.getMessage();
        // Keeps the XMLStreamException as the cause in addition to passing its message as an
        // argument.
        return errorWithCause(error, 9517, 0, new Object[]{message});
    }

    public DriverException connectionClosed() {
        return error(9508);
    }

    public DriverException invalidColumn(int column) {
        return errorWithArgs(9509, new Object[]{column});
    }

    public DriverException invalidParameter(String group) {
        // Uses the single-text helper rather than an argument array.
        return errorWithText(9510, group);
    }

    public DriverException invalidPair(String key, String location) {
        return errorWithArgs(9511, new Object[]{key, location});
    }

    public DriverException emptyResult() {
        return error(9512);
    }

    public DriverException unsupportedOperation() {
        return error(9519);
    }

    public DriverException unsupportedType() {
        return error(9520);
    }

    public DriverException unsupportedFeature() {
        return error(9521);
    }

    public DriverException unsupportedMode() {
        return error(9522);
    }

    public DriverException conflictingOptions(String optionA,
                                   String optionB) {
        // Both option names go in, in the order given, so the message can name the conflicting
        // pair.
        return errorWithArgs(9523,
                new Object[]{optionA, optionB});
    }

    public DriverException invalidOptionValue(String key,
                                   String value) {
        return errorWithArgs(9524,
                new Object[]{key, value});
    }

    public static DriverException invalidRangeOption(String key,
                                   int min,
                                   int max) {
        return errorWithArgs(9525,
                new Object[]{key, min, max});
    }

    public static DriverException invalidObject(Object value) {
        return errorWithArgs(9526, new Object[]{value});
    }

    public DriverException incompatibleTypes(Object column,
            Object value) {
        return errorWithArgs(9527,
                new Object[]{column, value});
    }

    public static DriverException noRows() {
        return error(9528);
    }

    public static DriverException noMoreRows() {
        return error(9529);
    }

    public static DriverException missingMapping(String module,
            String byXSD,
            String byAdapter) {
        // Packs module, byXSD, byAdapter in that order; its code differs from duplicateMapping and
        // invalidMapping, which take module, key, value.
        return errorWithArgs(9544,
                new Object[]{module, byXSD, byAdapter});
    }

    public static DriverException duplicateMapping(String module,
            String key,
            String value) {
        return errorWithArgs(9530,
                new Object[]{module, key, value});
    }

    public static DriverException invalidMapping(String module,
            String key,
            String value) {
        return errorWithArgs(9531,
                new Object[]{module, key, value});
    }

    public static DriverException invalidSchema(String key,
                                     String required) {
        return errorWithArgs(9537,
                new Object[]{key, required});
    }

    public DriverException invalidCount(int count) {
        return errorWithArgs(9532,
                new Object[]{count});
    }

    public static DriverException emptyBatch() {
        return error(9533);
    }

    public DriverException invalidSize(int size) {
        return errorWithArgs(9534, new Object[]{size});
    }

    public DriverException notPrepared() {
        return error(9535);
    }

    public DriverException invalidTable(String table) {
        return errorWithArgs(9536, new Object[]{table});
    }

    public DriverException invalidIndex(int index) {
        return errorWithArgs(9538, new Object[]{index});
    }

    public DriverException unsupportedEncoding() {
        return error(9539);
    }

    public DriverException invalidQualifier(String qualifier) {
        return errorWithArgs(9540, new Object[]{qualifier});
    }

    public static DriverException invalidEscape(String label) {
        return errorWithArgs(9541, new Object[]{label});
    }

    public DriverException readOnly() {
        return error(9542);
    }

    public static DriverException malformedUrl(String value) {
        // Shares its code and argument layout with malformedValue, so callers cannot tell the two
        // apart from the resulting exception.
        return errorWithArgs(9270, new String[]{value, ""});
    }

    public static DriverException malformedValue(String value) {
        return errorWithArgs(9270, new String[]{value, ""});
    }

    public static DriverException invalidLengthRange(int min, int max) {
        return errorWithArgs(9545, new Object[]{min, max});
    }

    public static DriverException closedStatement() {
        return error(9552);
    }

    public static DriverException mismatchedValues(
            String key,
            Object actual,
            Object required) {
        // The key is packed twice so the message can name it next to each value: key "mode",
        // actual 2, required 1 gives {"mode", 2, "mode", 1}.
        return errorWithArgs(9554, new Object[]{key, actual, key, required});
    }
}
