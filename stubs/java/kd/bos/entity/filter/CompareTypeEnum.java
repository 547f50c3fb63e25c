// Stand-in for the platform's filter compare types.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    THISMONTH("thismonth");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
