// Stand-in for the platform's multi-select combo property: values kept as ",a,b,".
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {

    public MulComboProp(String name) {
        super(name);
    }
}
