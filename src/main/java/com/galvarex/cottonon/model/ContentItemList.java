/*
 * Keeps the app-wide map from module ID to Module, restored from the archive key "modulesList"
 * when the class loads and written back there by saveContents. updateModules turns a server JSON
 * array of module dictionaries into Module objects and picks the payload class from ModuleType. It
 * puts each module into the shared map, replacing any module with the same ID, then persists the
 * whole map once. It returns the links of PDF modules for the caller to download. getModuleByID is
 * the read path and hides modules whose release time has not yet come.
 */
package com.galvarex.cottonon.model;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.handy.JSONUtils;
import com.galvarex.cottonon.handy.Size;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentItemList {
    /**
     * Created eagerly, so the archive read in the constructor happens when the class first loads.
     */
    private static ContentItemList INSTANCE = new ContentItemList();
    private HashMap<String, Module> _itemsDictionary = null;

    public static ContentItemList getInstance() { return INSTANCE; }

    /**
     * A failed or absent archive leaves the map null, and the fallback below then supplies an
     * empty map. Callers can then use get and put directly, unless setItemsDictionary is later
     * given null.
     */
    private ContentItemList() {
        try {
            // The cast checks only that the object is a HashMap, not its key or value types. Any
            // other object throws ClassCastException, which the catch below logs.
            setItemsDictionary((HashMap) Archiver.retrieve("modulesList"));
        } catch (Exception ex) {
            App.log("Couldn't unarchive modulesList: " + ex);
        }
        if (getItemsDictionary() == null)
            setItemsDictionary(new HashMap<String, Module>());
    }

    public HashMap<String, Module> getItemsDictionary() {
        return _itemsDictionary;
    }

    /**
     * The identity test only skips reassigning the same map. A null argument is accepted and
     * stored.
     */
    public void setItemsDictionary(HashMap<String, Module> itemsDictionary) {
        if (itemsDictionary != _itemsDictionary)
            _itemsDictionary = itemsDictionary;
    }

    /**
     * Returns null for unknown IDs and for modules whose releaseDate, in epoch milliseconds, is
     * now or later. A releaseDate exactly equal to the current time still counts as unreleased
     * because the test is >=.
     */
    public static Module getModuleByID(String moduleID) {
        Module module = getInstance().getItemsDictionary().get(moduleID);
		if (module != null) {
			if (module.releaseDate >= new Date().getTime()) // Not yet released
				module = null;
		}
        return module;
    }

    /**
     * Returns an empty list and saves nothing when moduleList is null. Within the array, a
     * JSONException stops only the entry being parsed: that module is never put into the map, and
     * entries already handled stay stored.
     */
    public static List<String> updateModules(JSONArray moduleList) {
        // Collects only PDF link targets. An entry can be null when the PDF data has no LinkTo.
        ArrayList<String> downloadFiles = new ArrayList<>();
        if (moduleList != null) {

            JSONObject moduleDic;
            for (int i = 0; i < moduleList.length(); i ++) {
                // Entries that are not JSON objects come back as null and are skipped without an
                // exception.
                moduleDic = moduleList.optJSONObject(i);
                try {
                    if (moduleDic != null) {
                        // ContentID is required; getString throws when it is absent, and the whole
                        // entry is dropped.
                        String moduleID = moduleDic.getString("ContentID");
                        Module module = new Module();
                        module.moduleID = moduleID;
                        // A missing Priority gives 0.
                        module.priority = moduleDic.optInt("Priority");

                        JSONObject onObject = moduleDic.optJSONObject("ThumbnailOn");
                        JSONObject offObject = moduleDic.optJSONObject("ThumbnailOff");
                        JSONObject lockObject = moduleDic.optJSONObject("ThumbnailLock");

                        if (onObject != null && onObject.has("URL"))
                            module.onThumbnail = onObject.getString("URL");
                        if (offObject != null && offObject.has("URL"))
                            module.offThumbnail = offObject.getString("URL");
                        if (lockObject != null && lockObject.has("URL"))
                            module.lockThumbnail = lockObject.getString("URL");

                        // The module size comes only from the off thumbnail, and only when both
                        // dimensions are present. Otherwise moduleSize keeps whatever Module
                        // initialises it to.
                        if (offObject != null && offObject.has("ImgWidth") && offObject.has("ImgHeight")) {
                            module.moduleSize = new Size(offObject.getInt("ImgWidth"), offObject.getInt("ImgHeight"));
                        }

                        if (offObject != null)
                            module.isGif = offObject.optBoolean("IsGif");

                        module.name = moduleDic.optString("ContentItemName");
                        module.label = moduleDic.optString("ContentLabelName");
                        module.desc = moduleDic.optString("ContentItemDesc");

                        // The (long) cast binds to the double before the multiplication, so
                        // fractional seconds are cut off: 1500000000.7 becomes 1500000000, then
                        // 1500000000000 ms. A missing key gives NaN, which casts to 0.
                        module.updateDate = (long)moduleDic.optDouble("ContentTimestamp") * 1000;
                        // A missing release date therefore becomes 0, which always lies in the
                        // past, so getModuleByID never hides such a module.
                        module.releaseDate = (long)moduleDic.optDouble("ContentReleaseDate") * 1000;
                        module.expireDate = (long)moduleDic.optDouble("ContentExpireDate") * 1000;

                        module.trackingCode = JSONUtils.toMap(moduleDic.optJSONObject("TrackingCode"));

                        module.moduleTag = null;

                        module.introData = moduleDic.optString("IntroData");
                        module.introDataFull = moduleDic.optString("IntroDataFull");

                        JSONObject controlsObject;
                        // locationControls is set only when UnlockControl is present. In that case
                        // it is at least an empty list, even when Locations is absent.
                        if ((controlsObject = moduleDic.optJSONObject("UnlockControl")) != null) {
                            JSONArray locations = controlsObject.optJSONArray("Locations");
                            ArrayList<HashMap<String, Object>> controlArray = new ArrayList<HashMap<String, Object>>();
                            if (locations != null) {
                                // Flattens the "fields" arrays of every location into one list of
                                // maps. Locations without fields are skipped. A location entry
                                // that is not an object makes getJSONObject throw and drops the
                                // whole module.
                                for (int j = 0; j < locations.length(); j ++) {
                                    JSONObject dic = locations.getJSONObject(j);
                                    JSONArray fields = dic.optJSONArray("fields");
                                    if (fields == null)
                                        continue;
                                    for (int k = 0; k < fields.length(); k ++) {
                                        JSONObject locDic = fields.optJSONObject(k);
                                        controlArray.add(JSONUtils.toMap(locDic));
                                    }
                                }
                            }
                            module.locationControls = controlArray;

                            // propertyControls is created only when User_details is present. A
                            // non-object entry throws and drops the module.
                            JSONArray userDetails = controlsObject.optJSONArray("User_details");
                            if (userDetails != null) {
                                module.propertyControls = new ArrayList<HashMap<String, Object>>();
                                for (int j = 0; j < userDetails.length(); j ++) {
                                    JSONObject userDetail = userDetails.getJSONObject(j);
                                    module.propertyControls.add(JSONUtils.toMap(userDetail));
                                }
                            }
                        }

                        // ModuleType is required, and the comparisons below are exact and
                        // case-sensitive. Any other tag falls through to UNKNOWN.
                        String tag = moduleDic.getString("ModuleType");
                        Module.Type type = null;
                        Object value = null;
                        if (tag.equals("HTML")) {
                            type = Module.Type.HTML;
                            // get throws when ModuleData is absent, which drops the module.
                            // Non-string data becomes an empty string, so HTML modules always
                            // carry a String.
                            value = moduleDic.get("ModuleData");
                            if (!(value instanceof String))
                                value = "";

                        } else if (tag.equals("Accordion")) {
                            type = Module.Type.AHTML;
                            // Same handling as HTML: Accordion modules always carry a String
                            // payload.
                            value = moduleDic.get("ModuleData");
                            if (!(value instanceof String))
                                value = "";

                        } else if (tag.equals("Single Image") || tag.equals("Single Link") || tag.equals("PDF")) {
                            // The three tags share the same ImageType parsing. If ModuleData is
                            // not an object, an empty ImageType is still stored.
                            ImageType it = new ImageType();
                            value = moduleDic.get("ModuleData");
                            if (value instanceof JSONObject) {
                                JSONObject moduleDataDic = (JSONObject) value;
                                it.image = moduleDataDic.optString("URL", null);
                                if (moduleDataDic.has("ImgWidth") && moduleDataDic.has("ImgHeight")) {
                                    it.size = new Size(moduleDataDic.optInt("ImgWidth"), moduleDataDic.optInt("ImgHeight"));
                                }
                                it.link = moduleDataDic.optString("LinkTo", null);
								// True only for the exact string "yes"; a missing value defaults
								// to "no".
								it.isExternalLink = moduleDataDic.optString("ExternalLinkLoad", "no").equals("yes");
                            }

                            value = it;

                            if (tag.equals("PDF")) {
                                type = Module.Type.PDF;
                                // The PDF link is recorded for download even when the ImageType
                                // stayed empty, in which case the added link is null.
                                downloadFiles.add(it.link);

                            } else if (tag.equals("Single Image")) {
                                type = Module.Type.IMAGE;

                            } else if (tag.equals("Single Link")) {
                                type = Module.Type.LINK;
                            }

                        } else if (tag.equals("Event")) {
                            type = Module.Type.EVENT;

                            EventType et = new EventType();
                            value = moduleDic.get("ModuleData");
                            if (value instanceof JSONObject) {
                                JSONObject mdd = (JSONObject) value;
                                et.eventTitle = mdd.optString("Title");
                                et.location = mdd.optString("Location");
                                // Same seconds-to-milliseconds conversion as the module dates,
                                // with the same truncation and the same 0 for a missing value.
                                et.startDate = (long)mdd.optDouble("StartDate") * 1000;
                                et.endDate = (long)mdd.optDouble("EndDate") * 1000;
                                et.url = mdd.optString("URL");
                                et.notes = mdd.optString("Notes");
                            }

                            value = et;

                        } else if (tag.equals("Video")) {
                            type = Module.Type.VIDEO;

                            VideoType vt = new VideoType();
                            value = moduleDic.get("ModuleData");
                            if (value instanceof JSONObject) {
                                JSONObject md = (JSONObject) value;
                                vt.type = md.optString("VideoType", null);
                                // Unlike the other reads here, get throws when the Video key is
                                // missing, so a Video module without it is dropped entirely.
                                value = md.get("Video");
                                if (value instanceof JSONObject) {
                                    JSONObject vi = (JSONObject) value;
                                    vt.link = vi.optString("Resource", null);
                                    if (vi.has("VidWidth") && vi.has("VidHeight"))
                                        vt.size = new Size(vi.optInt("VidWidth"), vi.optInt("VidHeight"));
                                }
                            }

                            value = vt;

                        } else if (tag.equals("Gallery")) {
                            type = Module.Type.GALLERY;
                            // Only object items are kept. An item without an Image object is still
                            // added as an empty ImageType, and its LinkTo and ExternalLinkLoad are
                            // then ignored.
                            List<Object> galleryArray = new ArrayList<Object>();
                            value = moduleDic.get("ModuleData");
                            if (value instanceof JSONArray) {
                                JSONArray galleries = (JSONArray) value;
                                for (int j = 0; j < galleries.length(); j ++) {
                                    Object galleryValue = galleries.get(j);
                                    if (galleryValue instanceof JSONObject) {
                                        ImageType image = new ImageType();
                                        JSONObject gallery = (JSONObject) galleryValue;
                                        Object imageValue = gallery.opt("Image");
                                        if (imageValue instanceof JSONObject) {
                                            JSONObject gImage = (JSONObject) imageValue;
                                            image.image = gImage.optString("URL", null);
                                            if (gImage.has("ImgWidth") && gImage.has("ImgHeight")) {
                                                image.size = new Size(gImage.optInt("ImgWidth"), gImage.optInt("ImgHeight"));
                                            }
                                            // Link fields come from the gallery item itself, not
                                            // from its Image object.
                                            image.link = gallery.optString("LinkTo", null);
                                            image.isExternalLink = gallery.optString("ExternalLinkLoad", "no").equals("yes");
                                            image.isGif = gImage.optBoolean("IsGif");
                                        }
                                        galleryArray.add(image);
                                    }
                                }
                            }
                            value = galleryArray;

                        } else if (tag.equals("Lookbook")) {
                            type = Module.Type.LOOKBOOK;

                            // Each object entry becomes a LookBookType. Its image may be empty,
                            // but its products list is never null.
                            List<Object> lookbookArray = new ArrayList<Object>();
                            value = moduleDic.get("ModuleData");
                            if (value instanceof JSONArray) {
                                JSONArray lookbooks = (JSONArray) value;
                                for (int j = 0; j < lookbooks.length(); j ++) {
                                    Object lookbookValue = lookbooks.get(j);
                                    if (lookbookValue instanceof JSONObject) {
                                        LookBookType lookBookType = new LookBookType();
                                        JSONObject lookbook = (JSONObject) lookbookValue;

                                        ImageType image = new ImageType();
                                        Object imageValue = lookbook.opt("Image");
                                        if (imageValue instanceof JSONObject) {
                                            JSONObject gImage = (JSONObject) imageValue;
                                            image.image = gImage.optString("URL", null);
                                            if (gImage.has("ImgWidth") && gImage.has("ImgHeight")) {
                                                image.size = new Size(gImage.optInt("ImgWidth"), gImage.optInt("ImgHeight"));
                                            }
                                            image.isGif = gImage.optBoolean("IsGif");
                                        }
                                        lookBookType.image = image;
                                        lookBookType.name = lookbook.optString("LookName", null);
                                        lookBookType.desc = lookbook.optString("LookDescription", null);
                                        lookBookType.products = new ArrayList<>();

                                        // Non-object products are skipped, and so is a LinkList
                                        // that is not an array.
                                        if (lookbook.has("LinkList")) {
                                            Object linkList = lookbook.get("LinkList");
                                            if (linkList instanceof JSONArray) {
                                                for (int k = 0; k < ((JSONArray) linkList).length(); k++) {
                                                    Object productValue = ((JSONArray) linkList).get(k);
                                                    if (productValue instanceof JSONObject) {
                                                        JSONObject productJSON = (JSONObject) productValue;
                                                        ProductType product = new ProductType();
                                                        product.name = productJSON.optString("LinkName", null);
                                                        product.link = productJSON.optString("LinkTo", null);
                                                        product.price = productJSON.optString("LinkPrice", null);
                                                        // The product is added before status and
                                                        // isExternalLink are set. Both values still appear
                                                        // because the list holds the same object.
                                                        lookBookType.products.add(product);
                                                        product.status = productJSON.optString("LinkLabel", null);
														product.isExternalLink = productJSON.optString("ExternalLinkLoad", "no").equals("yes");
                                                    }
                                                }
                                            }
                                        }
                                        lookbookArray.add(lookBookType);
                                    }
                                }
                            }
                            value = lookbookArray;

                        } else if (tag.equals("Overlay Gallery")) {
                            type = Module.Type.OVERLAY_GALLERY;

                            ArrayList<OverlayGalleryItem> items = new ArrayList<>();
                            // A missing or non-array ModuleData gives an empty item list.
                            JSONArray moduleData = moduleDic.optJSONArray("ModuleData");
                            if (moduleData != null) {
                                for (int j = 0; j < moduleData.length(); j++) {
                                    // A JSONException in any item, including a non-object item,
                                    // ends parsing of the whole entry. No Overlay Gallery module
                                    // is then stored for it.
                                    JSONObject itemDictionary = moduleData.getJSONObject(j);
                                    OverlayGalleryItem item = new OverlayGalleryItem();

                                    item.overlayImage = new ImageType();
                                    // Every item must contain OverlayImage, ThumbnailOff and
                                    // ThumbnailOn objects; a missing one throws and the entry is
                                    // skipped.
                                    item.overlayImage.image = itemDictionary.getJSONObject("OverlayImage").optString("URL");
                                    // Missing width or height becomes 0, so an image without
                                    // dimensions gets a 0x0 size.
                                    item.overlayImage.size = new Size(itemDictionary.optJSONObject("OverlayImage").optInt("ImgWidth", 0), itemDictionary.optJSONObject("OverlayImage").optInt("ImgHeight", 0));

                                    item.thumbnailOff = new ImageType();
                                    item.thumbnailOff.image = itemDictionary.getJSONObject("ThumbnailOff").optString("URL");
                                    item.thumbnailOff.size = new Size(itemDictionary.optJSONObject("ThumbnailOff").optInt("ImgWidth", 0), itemDictionary.optJSONObject("ThumbnailOff").optInt("ImgHeight", 0));

                                    item.thumbnailOn = new ImageType();
                                    item.thumbnailOn.image = itemDictionary.getJSONObject("ThumbnailOn").optString("URL");
                                    item.thumbnailOn.size = new Size(itemDictionary.optJSONObject("ThumbnailOn").optInt("ImgWidth", 0), itemDictionary.optJSONObject("ThumbnailOn").optInt("ImgHeight", 0));

                                    items.add(item);
                                }
                            }
                            value = items;

                        } else if (tag.equals("AR Trigger")) {
                            type = Module.Type.AR_TRIGGER;

                            // When ModuleData is absent or not an object, value stays null and the
                            // module is stored without AR content.
                            JSONObject moduleData = moduleDic.optJSONObject("ModuleData");
                            if (moduleData != null) {
                                ARContent arContent = new ARContent();
                                value = arContent;
                                arContent.key = moduleData.getString("TriggerId");
                                arContent.mediaURL = moduleData.getJSONObject("Thumbnail").getString("URL");
                                // TriggerId, Thumbnail.URL and ThumbnailType are all required. A
                                // ThumbnailType other than Image or Video leaves type null.
                                String thumbnailType = moduleData.getString("ThumbnailType");
                                if (thumbnailType.equals("Image"))
                                    arContent.type = ARContent.Type.IMAGE;
                                if (thumbnailType.equals("Video"))
                                    arContent.type = ARContent.Type.VIDEO;

                                arContent.link = moduleData.optString("Link");
                                // ExternalLinkLoad is required, since get throws without it. Only
                                // the string "yes" compares equal and gives true.
                                arContent.isExternalLink = moduleData.get("ExternalLinkLoad").equals("yes");
                            }
                        } else {
                            // Unrecognised tags are still stored, typed UNKNOWN and with no data,
                            // rather than dropped.
                            type = Module.Type.UNKNOWN;
                            value = null;
                        }

                        module.moduleData = value;
                        module.type = type;

                        // put replaces any earlier module with this ID by the freshly built
                        // object. Nothing from the previous Module object is carried over.
                        getInstance().getItemsDictionary().put(moduleID, module);
                    }
                } catch (JSONException ex) {
                    App.log("TODO handle: " + ex.toString());
                }
            }
            // Runs once after the loop, even if every entry failed.
            saveContents();
        }
        return downloadFiles;
    }

    /**
     * Writes under the same key the constructor reads, so the map is restored on the next launch.
     */
    public static void saveContents() {
        Archiver.persist("modulesList", getInstance().getItemsDictionary());
    }
}
