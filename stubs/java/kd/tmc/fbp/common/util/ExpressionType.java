// Stand-in for the treasury suite's shared expression-kind enum of the field tree.
package kd.tmc.fbp.common.util;

public enum ExpressionType {
    Condition
}
