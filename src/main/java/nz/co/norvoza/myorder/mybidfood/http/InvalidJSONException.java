package nz.co.norvoza.myorder.mybidfood.http;

/**
 * Keeps the reason and the unparsed text; the message embeds the whole JSON string, however long,
 * and the getters are protected.
 */
public class InvalidJSONException extends Exception {

    // Member variables
    private String description; // Description of the reason for the exception
    private String jsonString; // JSON string which could not be parsed

    // Constructor
    protected InvalidJSONException(String description, String jsonString) {
        // Call super class and set member variables
        super("Exception in parsing json object.  DESCRIPTION: "
                + description + " JSON_STRING: " + jsonString);

        this.description = description;
        this.jsonString = jsonString;
    }

    protected String getDescription() {
        return description;
    }

    protected String getJsonString() {
        return jsonString;
    }
}
