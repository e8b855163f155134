// Stand-in for the Facebook SDK 3 (com.facebook.Response): the answer of a stand-in Graph request,
// either a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject _graphObject;
    private final FacebookRequestError _error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        _graphObject = graphObject;
        _error = error;
    }

    /**
     * There is no getError() here, unlike the SDK's Response.
     */
    public GraphObject getGraphObject() {
        return _graphObject;
    }
}
