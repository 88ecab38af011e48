/*
 * An immutable pair of functions with the same input and output types. For example, f1 can map a
 * date to the start of its week and f2 to the end.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.function.Function;

/**
 * 函数二元组，如一个周期的开始日期函数和结束日期函数
 */
public class FunctionTuple<T1, T2> {

    private final Function<T1, T2> f1;
    private final Function<T1, T2> f2;

    public FunctionTuple(Function<T1, T2> f1, Function<T1, T2> f2) {
        this.f1 = f1;
        this.f2 = f2;
    }

    public Function<T1, T2> getF1() {
        return f1;
    }

    public Function<T1, T2> getF2() {
        return f2;
    }
}
