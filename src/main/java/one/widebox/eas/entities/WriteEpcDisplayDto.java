/*
 * Mutable holder of four strings: a new and an old EPC, plus a status and a local status. Each has
 * a getter and setter that read or assign the field directly, with no checks, so any field may be
 * null until it is set.
 */
package one.widebox.eas.entities;

/**
 *  修改EPC,前后顯示欄位
 * */
public class WriteEpcDisplayDto {
    private String newEpc;
    private String oldEpc;
    private String status;
    private String localStatus;

    public String getNewEpc() {
        return newEpc;
    }

    public void setNewEpc(String newEpc) {
        this.newEpc = newEpc;
    }

    public String getOldEpc() {
        return oldEpc;
    }

    public void setOldEpc(String oldEpc) {
        this.oldEpc = oldEpc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(String localStatus) {
        this.localStatus = localStatus;
    }
}
