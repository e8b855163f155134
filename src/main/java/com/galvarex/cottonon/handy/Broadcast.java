/*
 * Pairs a broadcast name with its Serializable payload for BroadcastCenter listeners; getObject
 * returns the payload as Object, so receivers cast it.
 */
package com.galvarex.cottonon.handy;

import java.io.Serializable;

@SuppressWarnings({"unused", "SameParameterValue"})
public class Broadcast {

    private String _name;
    private Serializable _object;

    public Broadcast(String name, Serializable object) {
        _name = name;
        _object = object;
    }

    public String getName() {
        return _name;
    }

    public Object getObject() {
        return _object;
    }
}
