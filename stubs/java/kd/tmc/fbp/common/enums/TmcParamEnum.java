// Stand-in for the treasury suite's shared application-parameter key enum.
package kd.tmc.fbp.common.enums;

/** Keys are field names of the module's parameter entity (am_param). */
public enum TmcParamEnum {
    AM001("am001", "银行账户必须通过开户流程开户"),
    AM002("am002", "银行账户必须通过销户流程销户"),
    AM003("am003", "银行账户必须通过变更流程变更");

    private final String value;
    private final String name;

    TmcParamEnum(String value, String name) {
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
