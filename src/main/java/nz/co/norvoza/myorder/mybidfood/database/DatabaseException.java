/*
 * Checked exception that pairs a database error message with the SQL statement that was running
 * when it failed, both readable through getters.
 */
package nz.co.norvoza.myorder.mybidfood.database;

public class DatabaseException extends Exception {
    private String sqlCommand;
    private String errorMessage;

    protected DatabaseException(String sqlCommand, String errorMessage) {
        super(errorMessage);
        this.sqlCommand = sqlCommand;
        this.errorMessage = errorMessage;
    }

    public String getSqlCommand() {
        return sqlCommand;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
