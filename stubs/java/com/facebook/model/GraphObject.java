// Stand-in for the Facebook SDK 3 (com.facebook.model.GraphObject): a Graph API object read by
// property name.
package com.facebook.model;

public interface GraphObject {
    Object getProperty(String propertyName);
}
