package app.backup;

/**
 * Carries a code and value from the backup and from the current side. getMessage shows only the
 * two values, e.g. "(backup: 3, current: 4)".
 */
public class BackupException extends Exception {
    final int backupCode;
    final String backupValue;
    final int currentCode;
    final String currentValue;
    public BackupException(int backupCode, String backupValue, int currentCode, String currentValue) {
        super();
        this.backupCode = backupCode;
        this.backupValue = backupValue;
        this.currentCode = currentCode;
        this.currentValue = currentValue;
    }

    @Override
    public String getMessage() {
        return String.format("(backup: %s, current: %s)", backupValue, currentValue);
    }
}
