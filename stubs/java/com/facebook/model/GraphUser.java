// Stand-in for the Facebook SDK 3 (com.facebook.model.GraphUser): the Graph "me" user; the app reads
// it through getProperty.
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
