package com.galvarex.cottonon.handy;

/**
 * A box for one value, empty until a value is set; lets anonymous classes and timer threads share
 * a value that they can change.
 */
public class Holder<T> {
    // volatile: a timer thread may set the value that another thread reads.
    private volatile T _value;

    /**
     * Starts empty: getValue returns null until setValue. A get followed by a set is not atomic.
     */
    public Holder() {

    }

    public Holder(T value) {
        _value = value;
    }

    public T getValue() {
        return _value;
    }

    public void setValue(T value) {
        _value = value;
    }
}
