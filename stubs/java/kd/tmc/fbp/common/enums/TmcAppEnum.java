// Stand-in for the treasury suite's shared application enum.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    AM("/LSWD74E9D/Q", "账户管理");

    private final String id;
    private final String name;

    TmcAppEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
