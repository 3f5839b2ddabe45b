package app.migration;

/**
 * The migration info the dashboard hands to ProfileUpdater for update-migration-info.
 */
public class MigrationRequest {
    private MigrationInfo migrationInfo;

    public MigrationInfo getMigrationInfo() {
        return migrationInfo;
    }

    public void setMigrationInfo(MigrationInfo migrationInfo) {
        this.migrationInfo = migrationInfo;
    }
}
