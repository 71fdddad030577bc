package one.widebox.eas.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of tags shown as one row: sku, name, how many and their EPCs.
 */
public class DisplayDto implements Comparable<DisplayDto> {
    private static final String NO_RECORD = "無記錄";

    private String sku;
    private String name;
    private Integer num;
    private List<String> epcs;

    public DisplayDto() {
    }

    /**
     * The placeholder row that unknown tags are added to: it starts at 0 with no EPCs.
     */
    public DisplayDto(String sku, String name) {
        this.sku = sku;
        this.name = name;
        this.num = 0;
        this.epcs = new ArrayList<>();
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public List<String> getEpcs() {
        return epcs;
    }

    public void setEpcs(List<String> epcs) {
        this.epcs = epcs;
    }

    /**
     * The "無記錄" row sorts first; the others by sku, descending. The lists show rows in reverse,
     * so they appear in ascending sku and the first row can be left out.
     */
    @Override
    public int compareTo(DisplayDto other) {
        boolean noRecord = NO_RECORD.equals(sku);
        if (noRecord != NO_RECORD.equals(other.sku)) {
            return noRecord ? -1 : 1;
        }
        return String.valueOf(other.sku).compareTo(String.valueOf(sku));
    }
}
