/*
 * Holds one stored tag's fields. All are set in the constructor, and only localStatus can change
 * afterwards.
 */
package one.widebox.eas.entities;

/**
 * One stored tag, a row of t_myTable: status is the server's, localStatus this reader's.
 */
public class TagInfo {
    private Long id;
    private String sku;
    private String epc;
    private String name;
    private String status;
    /**
     * Kept apart from status so the reader's view of a tag can differ from the server's.
     */
    private String localStatus;
    private String lastUpdate;

    public TagInfo(Long id, String sku, String epc, String name, String status, String localStatus, String lastUpdate) {
        this.id = id;
        this.sku = sku;
        this.epc = epc;
        this.name = name;
        this.status = status;
        this.localStatus = localStatus;
        this.lastUpdate = lastUpdate;
    }

    public Long getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getEpc() {
        return epc;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getLocalStatus() {
        return localStatus;
    }

    /**
     * The sole setter, so changing the local status leaves the server's status untouched.
     */
    public void setLocalStatus(String localStatus) {
        this.localStatus = localStatus;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }
}
