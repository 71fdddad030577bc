package one.widebox.eas.entities;

/**
 * A row of the search screen: an EPC and whether it is being searched for.
 */
public class SearchDisplayDto {
    private String epc;
    private boolean status;

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
