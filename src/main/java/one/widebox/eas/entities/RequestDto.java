package one.widebox.eas.entities;

/**
 * One entry of a request's list: the stored tag's id (null for an unknown tag) and its EPC.
 */
public class RequestDto {
    private Long id;
    private String epc;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }
}
