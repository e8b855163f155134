// Stands in for the Vuforia SDK (a device: camera and tracker). The stand-in's data set reads only
// the target names from the data set XML (the .dat beside it, with the image features, isn't read).
package com.qualcomm.vuforia;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The image targets a tracker looks for, as read from a data set XML. */
public final class DataSet {

    /** Where load finds the XML. */
    public static final class STORAGE_TYPE {
        /** A file in the app's assets. */
        public static final int STORAGE_APPRESOURCE = 1;
        /** A file by absolute path. */
        public static final int STORAGE_ABSOLUTE = 2;

        private STORAGE_TYPE() {
        }
    }

    private volatile List<Trackable> _trackables = Collections.emptyList();
    private volatile boolean _loaded;
    private volatile boolean _active;

    DataSet() {
    }

    /**
     * Reads the targets from the XML at this path: every ImageTarget element of the QCARConfig
     * root, by its name attribute. An active data set can't be loaded.
     */
    public boolean load(String path, int storageType) {
        if (path == null || _active) {
            return false;
        }
        InputStream in = null;
        try {
            if (storageType == STORAGE_TYPE.STORAGE_APPRESOURCE) {
                Context context = Vuforia.getContext();
                if (context == null) {
                    return false;
                }
                in = context.getAssets().open(path);
            } else if (storageType == STORAGE_TYPE.STORAGE_ABSOLUTE) {
                in = new FileInputStream(path);
            } else {
                // Vuforia's STORAGE_APP (0, a path in the app's own storage) is refused here,
                // unlike the SDK, which loads from it.
                return false;
            }
            List<Trackable> trackables = readTargets(in);
            if (trackables == null) {
                return false;
            }
            _trackables = Collections.unmodifiableList(trackables);
            _loaded = true;
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public int getNumTrackables() {
        return _trackables.size();
    }

    public Trackable getTrackable(int index) {
        List<Trackable> trackables = _trackables;
        return index >= 0 && index < trackables.size() ? trackables.get(index) : null;
    }

    public boolean isActive() {
        return _active;
    }

    boolean isLoaded() {
        return _loaded;
    }

    void setActive(boolean active) {
        _active = active;
    }

    List<Trackable> getTrackables() {
        return _trackables;
    }

    /** The targets of the XML, or null if it isn't a data set. */
    private static List<Trackable> readTargets(InputStream in) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(in, null);
        List<Trackable> trackables = new ArrayList<Trackable>();
        boolean rootSeen = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (!rootSeen) {
                if (!"QCARConfig".equals(parser.getName())) {
                    return null;
                }
                rootSeen = true;
            } else if ("ImageTarget".equals(parser.getName())) {
                String name = parser.getAttributeValue(null, "name");
                if (name != null && name.length() > 0 && !containsName(trackables, name)) {
                    trackables.add(new Trackable(name));
                }
            }
        }
        return rootSeen ? trackables : null;
    }

    private static boolean containsName(List<Trackable> trackables, String name) {
        for (Trackable trackable : trackables) {
            if (trackable.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
