// Stand-in for the treasury suite's shared financial-organisation type enum.
package kd.tmc.fbp.common.enums;

/** "1" (settlement centre) exists in the data but no code refers to it by constant. */
public enum FinOrgTypeEnum {
    BANK("0", "银行"),
    CLEARINGHOUSE("2", "清算机构"),
    FINCOMP("3", "财务公司");

    private final String value;
    private final String name;

    FinOrgTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
