// Plain stand-in for the platform's formula function catalogue: it holds no functions.
package kd.bos.entity.function;

public class FunctionTypes {

    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    public static String serializeToXML(FunctionTypes types) {
        return "<FunctionTypes/>";
    }
}
