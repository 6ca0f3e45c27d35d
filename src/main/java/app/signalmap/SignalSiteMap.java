/*
 * Fetches nearby cell sites from a server, keeps the strongest ones within range of the user, and
 * draws them as markers on a Google map. Position and signal updates arrive through
 * onLocationChanged and onSignalChanged. Once both are set, loadSitesAsync runs the requests on a
 * shared worker thread, fills sites, then calls updateNearestSites and redrawMarkers. Marker and
 * circle drawing is posted to the main looper, while sites and nearestSites are shared with the
 * worker and guarded by the instance lock. refresh, redrawMarkers and onSignalChanged draw nothing
 * until started is true.
 */
package app.signalmap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.signaltracker.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignalSiteMap {

    public Context appContext;
    public MobileNetworkSignalInfo signalInfo;
    /**
     * Every site from the last fetch, filled by the worker thread; reads and writes are
     * synchronized on this instance.
     */
    public ArrayList<CellSite> sites;
    public Location currentLocation;

    /**
     * Changed only inside the main-looper runnable of redrawMarkers, through addSiteMarker.
     */
    public HashMap<CellSite, Marker> siteMarkers;
    public ArrayList<Marker> markers;
    /**
     * The sites to show, strongest first, with at most getLocationCount entries; rebuilt by
     * updateNearestSites.
     */
    public ArrayList<CellSite> nearestSites;

    public GoogleMap map;

    public boolean started;

    public Circle rangeCircle;

    /**
     * -1 means not yet read from preferences; once read, a value is kept for the whole process, so
     * later preference changes are not seen.
     */
    public static int rangeFilterCache = -1;
    public static int locationCountCache = -1;

    public static Handler workerHandler;
    public static HandlerThread workerThread;
    /**
     * Set after each fetch, even one that threw.
     */
    public Location lastFetchLocation;
    /**
     * Position reported by the first sample's response; null while a fetch is running or when that
     * response had no location.
     */
    public Location serverLocation;

    public static void addSiteMarker(SignalSiteMap signalSiteMap, CellSite cellSite) {
        Objects.requireNonNull(signalSiteMap);
        double maxStrength = cellSite.maxStrength;
        double latitude = cellSite.latitude;
        double longitude = cellSite.longitude;
        int resourceId = R.drawable.signal_site_best;
        // Icon by strongest reading: above -55 best, above -70 very good, above -80 good,
        // otherwise ok; for example, -72 gives good.
        if (maxStrength > -55.0) {
            resourceId = R.drawable.signal_site_best;
        } else if (maxStrength > -70.0) {
            resourceId = R.drawable.signal_site_very_good;
        } else if (maxStrength > -80.0) {
            resourceId = R.drawable.signal_site_good;
        } else {
            resourceId = R.drawable.signal_site_ok;
        }
        // Double concatenation keeps the decimal, for example -72.0dB.
        String snippet = cellSite.maxStrength + "dB";
        Marker marker = signalSiteMap.map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(resourceId)).anchor(0.5f, 0.5f).alpha(1.0f).title(cellSite.carrierName).snippet(snippet));
        signalSiteMap.siteMarkers.put(cellSite, marker);
        signalSiteMap.markers.add(marker);
    }

    /**
     * Performs a blocking GET and runs on the worker thread from loadSitesAsync; returns the body
     * text, or null when there is no body or any step throws.
     */
    public static String requestNearbySites(SignalSiteMap signalSiteMap, String url) {
        Objects.requireNonNull(signalSiteMap);
        // A new client is built on each call, each with a 2 MiB disk cache in the app cache
        // directory.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .cache(new Cache(signalSiteMap.appContext.getCacheDir(), 2097152L)).build();
        String fingerprint = null;
        try {
            // PackageManager.GET_SIGNATURES fills packageInfo.signatures.
            PackageInfo packageInfo = signalSiteMap.appContext.getPackageManager().getPackageInfo(signalSiteMap.appContext.getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures.length > 0) {
                // Colon-separated SHA-1 fingerprint of the signing certificate
                Signature signature = packageInfo.signatures[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                byte[] digest = messageDigest.digest();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < digest.length; i++) {
                    if (i != 0) {
                        sb.append(":");
                    }
                    // Masking with 255 turns the signed byte into 0-255, and a single hex digit is
                    // padded, so 10 becomes 0a.
                    String hexString = Integer.toHexString(digest[i] & 255);
                    if (hexString.length() == 1) {
                        sb.append("0");
                    }
                    sb.append(hexString);
                }
                fingerprint = sb.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.toString();
        } catch (NoSuchAlgorithmException e) {
            e.toString();
        } catch (Exception e2) {
            e2.toString();
        }
        // Four fields joined by '|': fingerprint, package name, API key string resource and
        // current epoch milliseconds. If the fingerprint lookup failed, the first field is the
        // text null.
        String token = fingerprint + "|" + signalSiteMap.appContext.getApplicationContext().getPackageName() + "|" + signalSiteMap.appContext.getResources().getString(R.string.best_signal_finder_api_key) + "|" + Calendar.getInstance().getTimeInMillis();
        // Base64.NO_WRAP keeps line breaks out of the header value.
        Request request = new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP)).build();
        // The body is read as text in the response's charset, UTF-8 when it names none.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return null;
            }
            return responseBody.string();
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    public SignalSiteMap(GoogleMap googleMap, Context context, int i) {
        this.map = googleMap;
        this.appContext = context.getApplicationContext();
        this.sites = new ArrayList<>();
        this.markers = new ArrayList<>();
        this.siteMarkers = new HashMap<>();
        this.nearestSites = new ArrayList<>();
        this.started = false;

        // signalInfo and currentLocation are still null here, so this call does nothing; fetching
        // starts from onLocationChanged.
        loadSitesAsync();
    }

    /** The best-signal server's base URL: setting "bestsignal.api.root", by default the given one. */
    public static String bestSignalRoot() {
        return System.getProperty("bestsignal.api.root", "https://signal-api.example/");
    }

    public static int getRangeFilter(Context context) {
        if (rangeFilterCache == -1) {
            // Default 1000. Callers compare it with distanceTo and use it as a circle radius, so
            // it is in metres.
            rangeFilterCache = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("range_filter", 1000);
        }
        return rangeFilterCache;
    }

    public static int getLocationCount(Context context) {
        if (locationCountCache == -1) {
            Context applicationContext = context.getApplicationContext();
            // Default 20, and larger stored values are capped at 20. A stored value of 0 or less
            // leaves nearestSites empty, and a stored -1 is read again on every call.
            int count = PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt("location_counts", 20);
            locationCountCache = count;
            if (count > 20) {
                locationCountCache = 20;
            }
        }
        return locationCountCache;
    }

    // Snaps the location to a 0.1 degree grid point and adds the neighbouring grid points
    // when the location lies at least half the range filter away from that point.
    public ArrayList<Location> buildSampleLocations(Context context, Location location) {
        double latitudeStep;
        ArrayList<Location> locations = new ArrayList<>();
        Location gridPoint = new Location("none");
        gridPoint.setLatitude(Math.round(location.getLatitude() * 10.0d) / 10.0d);
        gridPoint.setLongitude(Math.round(location.getLongitude() * 10.0d) / 10.0d);
        locations.add(gridPoint);
        // Dividing the metres by 100000 turns them into degrees, so 1000 m gives 0.01 and the
        // neighbour threshold is 0.005 degrees.
        double rangeFilter = getRangeFilter(context) / 100000.0d;
        double abs = Math.abs(location.getLatitude() - gridPoint.getLatitude());
        double abs2 = Math.abs(location.getLongitude() - gridPoint.getLongitude());
        boolean latitudeOffset = abs >= rangeFilter / 2.0d;
        boolean longitudeOffset = abs2 >= rangeFilter / 2.0d;
        Location latitudeNeighbour = new Location(gridPoint);
        Location longitudeNeighbour = new Location(gridPoint);
        // Example with 1000 m: latitude 51.234 snaps to 51.2, and its offset of 0.034 passes, so
        // 51.3 is added; longitude 0.149 snaps to 0.1, and its offset of 0.049 passes, so 0.2 is
        // added.
        if (latitudeOffset) {
            double latitude = location.getLatitude() - gridPoint.getLatitude();
            latitudeStep = latitude > 0.0d ? 0.1d : -0.1d;
            // Rounding again removes the floating-point drift from adding 0.1.
            latitudeNeighbour.setLatitude(Math.round((gridPoint.getLatitude() + latitudeStep) * 10.0d) / 10.0d);
            locations.add(latitudeNeighbour);
        }
        if (longitudeOffset) {
            double longitude = location.getLongitude() - gridPoint.getLongitude();
            double longitudeStep = longitude > 0.0d ? 0.1d : -0.1d;
            longitudeNeighbour.setLongitude(Math.round((gridPoint.getLongitude() + longitudeStep) * 10.0d) / 10.0d);
            locations.add(longitudeNeighbour);
        }
        // Three entries means both neighbours were added, so the diagonal grid point completes a
        // 2x2 block; in the example that point is 51.3, 0.2.
        if (locations.size() == 3) {
            Location diagonal = new Location(gridPoint);
            diagonal.setLatitude(latitudeNeighbour.getLatitude());
            diagonal.setLongitude(longitudeNeighbour.getLongitude());
            locations.add(diagonal);
        }
        return locations;
    }

    /**
     * A site qualifies when it lies within the range filter of currentLocation and its maxStrength
     * is at least the current dBm reading; qualifying sites are kept in descending strength up to
     * getLocationCount. Synchronized because the worker thread and refresh both run it.
     */
    public final synchronized void updateNearestSites() {
        this.sites.size();
        this.nearestSites.clear();
        int i = 0;
        // With at least one site, a null currentLocation or signalInfo throws on the first one;
        // the catch swallows it and nearestSites stays empty.
        try {
            for (int j = 0; j < this.sites.size(); j++) {
                CellSite cellSite = this.sites.get(j);
                Location location = new Location("temp");
                location.setLatitude(cellSite.latitude);
                location.setLongitude(cellSite.longitude);
                double strength = cellSite.maxStrength;
                if (this.currentLocation.distanceTo(location) <= getRangeFilter(this.appContext)) {
                    // A site weaker than the phone's current reading is skipped; one of equal
                    // strength is kept.
                    if (this.signalInfo.dbm.intValue() > strength) {
                        continue;
                    } else {
                        int locationCount = getLocationCount(this.appContext);
                        // Only the first min(size, locationCount) entries are scanned for an
                        // insertion point.
                        int size = this.nearestSites.size() < locationCount ? this.nearestSites.size() : locationCount;
                        int insertAt = 0;
                        while (insertAt < size) {
                            // Inserts before the first weaker entry and trims the tail back to the
                            // cap. Example with a cap of 3: [-60, -75] plus -70 stops at index 1,
                            // giving [-60, -70, -75].
                            if (this.nearestSites.get(insertAt).maxStrength < strength) {
                                this.nearestSites.add(insertAt, cellSite);
                                if (this.nearestSites.size() > locationCount) {
                                    this.nearestSites.remove(locationCount);
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                insertAt++;
                            }
                        }
                        // Appends a site that found no weaker entry while there is room, and
                        // contains keeps a site inserted above from being added twice. At the cap,
                        // a site that is stronger than no kept entry is dropped.
                        if (this.nearestSites.size() < locationCount && !this.nearestSites.contains(cellSite)) {
                            this.nearestSites.add(cellSite);
                            if (this.nearestSites.size() == locationCount) {
                                // Sorts in descending order; the difference is cast to int, so
                                // sites less than 1 dB apart compare as equal.
                                Collections.sort(this.nearestSites, new Comparator() {
                                    @Override
                                    public int compare(Object obj, Object obj2) {
                                        CellSite cellSite = (CellSite) obj;
                                        CellSite cellSite2 = (CellSite) obj2;
                                        double d = cellSite.maxStrength;
                                        return (int) (-(d - cellSite2.maxStrength));
                                    }
                                });
                            }
                        }
                    }
                }
            }
            while (i < this.nearestSites.size()) {
                String cellId = this.nearestSites.get(i).cellId;
                double d2 = this.nearestSites.get(i).maxStrength;
                i++;
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Recomputes the nearest list, then queues a marker redraw and a circle redraw on the main
     * looper.
     */
    public void refresh() {
        if (this.started) {
            updateNearestSites();
            redrawMarkers();
            if (this.started) {
                new Handler(Looper.getMainLooper()).post(new RangeCircleTask(this));
            }
        }
    }

    /**
     * Needs both signalInfo and currentLocation. Every instance shares one worker thread, created
     * lazily under the class lock, at THREAD_PRIORITY_FOREGROUND.
     */
    public void loadSitesAsync() {
        if (this.signalInfo != null && this.currentLocation != null) {
            Handler myThreadHandler;
            synchronized (SignalSiteMap.class) {
                if (workerThread == null) {
                    HandlerThread handlerThread = new HandlerThread("AppUsageHelperThread", Process.THREAD_PRIORITY_FOREGROUND);
                    workerThread = handlerThread;
                    handlerThread.start();
                    workerHandler = new Handler(workerThread.getLooper());
                }
                myThreadHandler = workerHandler;
            }
            myThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sites are cleared before any request, so a refresh during the fetch
                        // ranks an empty or partial list.
                        synchronized (SignalSiteMap.this) {
                            SignalSiteMap.this.sites.clear();
                        }
                        // Until the first response supplies a location, onLocationChanged will
                        // start yet another fetch.
                        SignalSiteMap.this.serverLocation = null;
                        ArrayList<Location> sampleLocations = SignalSiteMap.this.buildSampleLocations(SignalSiteMap.this.appContext, SignalSiteMap.this.currentLocation);
                        // Any other combination, including unknown types, is sent as 2G3G.
                        String networkType = "2G3G";
                        // Either the data or the voice type counts, and LTE is checked first.
                        if (SignalSiteMap.this.signalInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE || SignalSiteMap.this.signalInfo.getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                            networkType = "4G";
                        } else if (SignalSiteMap.this.signalInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_NR || SignalSiteMap.this.signalInfo.getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_NR) {
                            networkType = "5G";
                        }
                        Objects.toString(SignalSiteMap.this.currentLocation);
                        Iterator<Location> it = sampleLocations.iterator();
                        int i = 0;
                        // One request per sample location, using the grid point's coordinates with
                        // the network mcc, mnc and type. Sites from all responses go into one
                        // list, so a site returned twice appears twice.
                        while (it.hasNext()) {
                            Location next = it.next();
                            Objects.toString(next);
                            String url = bestSignalRoot() + "network/bestSignal/findNearby?latitude=" + next.getLatitude() + "&longitude=" + next.getLongitude() + "&mcc=" + SignalSiteMap.this.signalInfo.networkMcc + "&mnc=" + SignalSiteMap.this.signalInfo.networkMnc + "&networkType=" + networkType;
                            String response = SignalSiteMap.requestNearbySites(SignalSiteMap.this, url);
                            JSONObject jSONObject = new JSONObject(response);
                            // Only the first response must carry range, and a missing one throws
                            // and ends the fetch; it may also carry the server location.
                            if (i == 0) {
                                jSONObject.getInt("range");
                                if (jSONObject.has("location")) {
                                    SignalSiteMap.this.serverLocation = new Location("none");
                                    SignalSiteMap.this.serverLocation.setLatitude(jSONObject.getJSONObject("location").getDouble("lat"));
                                    SignalSiteMap.this.serverLocation.setLongitude(jSONObject.getJSONObject("location").getDouble("lon"));
                                }
                            }
                            JSONArray jSONArray = jSONObject.getJSONArray("sites");
                            for (int siteIndex = 0; siteIndex < jSONArray.length(); siteIndex++) {
                                // A site missing a field is skipped; the rest are kept.
                                try {
                                    CellSite cellSite = new CellSite(jSONArray.getJSONObject(siteIndex));
                                    synchronized (SignalSiteMap.this) {
                                        SignalSiteMap.this.sites.add(cellSite);
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.getMessage();
                                }
                            }
                            i++;
                        }
                    } catch (Exception e) {
                        // Any exception in the loop abandons the remaining sample locations, while
                        // sites already added are kept.
                        e.getMessage();
                        e.printStackTrace();
                    }
                    // These run whether or not the fetch succeeded, and rank and draw whatever
                    // sites were collected.
                    SignalSiteMap.this.lastFetchLocation = SignalSiteMap.this.currentLocation;
                    SignalSiteMap.this.updateNearestSites();
                    SignalSiteMap.this.redrawMarkers();
                }
            });
        }
    }

    public void onLocationChanged(Location location) {
        this.currentLocation = location;
        // Re-ranks the existing sites for the new position before deciding whether to fetch.
        refresh();
        Location location2 = this.lastFetchLocation;
        if (location2 != null) {
            this.currentLocation.distanceTo(location2);
        }
        // Without a server location from the last fetch, every update starts a new fetch.
        if (this.serverLocation != null) {
            Location location3 = this.lastFetchLocation;
            // Only refetch once the user has moved more than a third of the range filter
            if (location3 == null || !(this.currentLocation.distanceTo(location3) > getRangeFilter(this.appContext) / 3)) {
                return;
            }
        }
        loadSitesAsync();
    }

    /**
     * Stores the reading and redraws the circle only. Ranking waits for the next refresh, and a
     * fetch starts only from onLocationChanged, so a first signal that arrives after the location
     * waits for the next location update.
     */
    public void onSignalChanged(MobileNetworkSignalInfo mobileNetworkSignalInfo) {
        this.signalInfo = mobileNetworkSignalInfo;
        if (this.started) {
            new Handler(Looper.getMainLooper()).post(new RangeCircleTask(this));
        }
    }

    /**
     * Posts to the main looper. There every marker is removed, and one is added for each entry of
     * sites that is also in nearestSites, in the order of sites.
     */
    public final void redrawMarkers() {
        if (this.started && this.sites != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Iterator<Marker> it = SignalSiteMap.this.markers.iterator();
                        while (it.hasNext()) {
                            it.next().remove();
                        }
                        SignalSiteMap.this.markers.clear();
                        SignalSiteMap.this.siteMarkers.clear();
                        // The worker thread changes both lists under the same lock.
                        synchronized (SignalSiteMap.this) {
                            for (int i = 0; i < SignalSiteMap.this.sites.size(); i++) {
                                CellSite cellSite = SignalSiteMap.this.sites.get(i);
                                if (SignalSiteMap.this.nearestSites.contains(cellSite)) {
                                    SignalSiteMap.addSiteMarker(SignalSiteMap.this, cellSite);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            });
        }
    }
}
