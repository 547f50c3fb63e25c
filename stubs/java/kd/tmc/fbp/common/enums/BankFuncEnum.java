// Stand-in for the treasury suite's shared bank-enterprise function enum.
package kd.tmc.fbp.common.enums;

public enum BankFuncEnum {
    QUERY("query", "查询"),
    PAY("pay", "付款"),
    RECEIPT("receipt", "回单"),
    ECD("ecd", "电票"),
    PROXYINQUIRY("proxyinquiry", "代理查询");

    private final String value;
    private final String name;

    BankFuncEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** Display name of a function code; an unknown code is returned as it is. */
    public static String getName(String value) {
        for (BankFuncEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return value == null ? "" : value;
    }
}
