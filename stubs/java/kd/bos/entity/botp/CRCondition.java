// Stand-in for the platform's saved condition: the expression and its readable text, as JSON.
package kd.bos.entity.botp;

public class CRCondition {

    private String expression;
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
