/*
 * Shows an OpenStreetMap tile map for the chosen service location. In pick mode the user drags the
 * map under a fixed pin and saves the map center as the activity result. onCreate works out the
 * starting center and zoom from intent extras, the location's configured coordinates and any saved
 * state, then builds a scrolling page around the inner TileMap view. Drags, the zoom buttons, Area
 * and Go all move the map through TileMap.center or zoom, which refresh the coordinate text. Each
 * draw works out the visible tiles and hands missing ones to a two-thread pool that reads the disk
 * cache or downloads, then posts a redraw; onDestroy closes the map to stop that work.
 */
package com.tortavan.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MapActivity extends Activity {

    private static final int BLUE=Color.rgb(0,104,232);
    /**
     * 604,800,000 ms, the freshness period for a cached tile when no stored or server-supplied
     * expiry applies.
     */
    private static final long WEEK=7L*24*60*60*1000;
    /**
     * The configured location center, or a fixed fallback center; the Area button returns here.
     */
    private double homeLatitude, homeLongitude;
    private boolean pick;
    private TileMap map;
    private TextView status;
    private TextView coordinates;
    private EditText latitudeField;
    private EditText longitudeField;
    private LinearLayout screenRoot;
    /**
     * NaN means there is no destination, and onDraw then skips the marker.
     */
    private double destinationLatitude=Double.NaN, destinationLongitude=Double.NaN;
    /**
     * Set just before recreate so later posted appearance checks return early instead of
     * recreating again.
     */
    private boolean appearanceRecreating;
    private AppUpdateUi appUpdateUi;
    private MallDialog appUpdatesDialog;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppAppearance.wrapBaseContext(base));
    }

    @Override public void onCreate(Bundle saved){
        // Runs before super.onCreate so appearance setup is in place before the activity builds
        // its window and views.
        AppAppearance.applyBeforeCreate(this);
        super.onCreate(saved);
        AppAppearance.applySystemBars(this);
        String localArea=getIntent().getStringExtra("locationName");
        if(localArea==null || localArea.trim().isEmpty()) localArea="Local service area";
        String locationId=getIntent().getStringExtra("locationId");
        // Coordinates count as configured only when the location has both fields and they pass
        // validCoordinates.
        JSONObject location=Ui.find(RemoteMallRepository.get(this).snapshot().optJSONArray("locations"), locationId);
        boolean configured=location.has("latitude") && location.has("longitude")
                && validCoordinates(location.optDouble("latitude"), location.optDouble("longitude"));
        homeLatitude=configured?location.optDouble("latitude"):12.8797;
        homeLongitude=configured?location.optDouble("longitude"):121.7740;
        pick=getIntent().getBooleanExtra("pick",false);
        // Explicit start coordinates from the intent; without them the map starts at the home
        // center.
        double lat=getIntent().getDoubleExtra("latitude",homeLatitude),lon=getIntent().getDoubleExtra("longitude",homeLongitude);
        destinationLatitude=getIntent().getDoubleExtra("destinationLatitude",Double.NaN);
        destinationLongitude=getIntent().getDoubleExtra("destinationLongitude",Double.NaN);
        if(!validCoordinates(lat,lon)){lat=homeLatitude;lon=homeLongitude;}
        // An invalid destination is dropped. In view mode with no explicit start latitude, the map
        // opens on the destination; pick mode keeps the given start.
        if(!validCoordinates(destinationLatitude,destinationLongitude)){destinationLatitude=Double.NaN;destinationLongitude=Double.NaN;}
        else if(!pick&&!getIntent().hasExtra("latitude")){lat=destinationLatitude;lon=destinationLongitude;}
        // Saved state overrides every other source, so a rotation keeps the user's panned
        // position.
        if(saved!=null){lat=saved.getDouble("mapLatitude",lat);lon=saved.getDouble("mapLongitude",lon);}

        LinearLayout page=new LinearLayout(this); screenRoot=page; page.setOrientation(LinearLayout.VERTICAL);
        page.setFocusableInTouchMode(true); page.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        page.setBackgroundColor(Ui.BG); page.setPadding(dp(20),dp(16),dp(20),dp(84));

        FrameLayout root=new FrameLayout(this);
        ScrollView pageScroll=Ui.scroll(this,page);
        pageScroll.setBackgroundColor(Ui.BG);
        pageScroll.setClipToPadding(false);
        // Pads the root by the system window insets so the page stays clear of the system bars;
        // the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view,insets)->{
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        TextView title=label(pick?"Choose delivery pin":"Local service map",28,Ui.INK);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        page.addView(title);
        Ui.gap(page,6); page.addView(label(localArea+" · OpenStreetMap",15,BLUE));
        Ui.gap(page,12); page.addView(label(pick?"Move the map under the blue pin, then save.":"Explore your selected local area. No live tracking or routing.",15,Ui.MUTED));

        // Zoom 6 is used only when nothing gives a precise center: no configured location, no
        // start latitude and no destination. Otherwise zoom is 14, and a saved zoom wins; TileMap
        // clamps the result to 6–17.
        int requestedZoom = (!configured && !getIntent().hasExtra("latitude") && !Double.isFinite(destinationLatitude)) ? 6 : 14;
        if(saved!=null) requestedZoom = saved.getInt("mapZoom", requestedZoom);
        map=new TileMap(lat,lon,requestedZoom);
        // The map takes 43% of the screen height in dp, clamped to 220–380dp: an 800dp screen
        // gives 344dp, and a 500dp screen gives 215, raised to 220.
        int height=Math.round(getResources().getConfiguration().screenHeightDp*.43f);
        int mapHeight=dp(Math.max(220,Math.min(380,height)));
        LinearLayout.LayoutParams mapLayout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,mapHeight); mapLayout.topMargin=dp(18);
        map.setBackground(Ui.bg(this,Ui.IMAGE_SURFACE,20));
        map.setClipToOutline(true);
        page.addView(map,mapLayout);
        TextView credit=label("© OpenStreetMap contributors ↗",14,BLUE); credit.setMinHeight(dp(48)); credit.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
        credit.setContentDescription("OpenStreetMap contributors. Open map copyright and license.");
        credit.setOnClickListener(view->openLink("https://www.openstreetmap.org/copyright")); page.addView(credit);
        page.addView(label(configured?"Centered on the configured service area.":"This area has no configured map center. Move and zoom the map, or enter coordinates below.",14,Ui.MUTED));
        Ui.gap(page,10); status=label("Map tiles load online. Previously viewed tiles may be cached.",14,Ui.MUTED); page.addView(status);

        coordinates=label("",15,Ui.INK); coordinates.setPadding(0,dp(14),0,dp(10)); page.addView(coordinates);
        LinearLayout zoom=new LinearLayout(this); zoom.addView(button("−","Zoom out",()->map.zoom(-1)),equal()); zoom.addView(button("+","Zoom in",()->map.zoom(1)),equal()); page.addView(zoom);
        // Retry removes the failed keys from the memory cache and clears the failed set, so load
        // no longer skips them; invalidate triggers the draw that queues them again.
        LinearLayout nav=new LinearLayout(this); nav.addView(button("Area","Center on selected service area",()->map.center(homeLatitude,homeLongitude)),equal()); nav.addView(button("Retry","Retry visible map tiles",()->{for(String key:map.failed)map.memory.remove(key);map.failed.clear();status.setText("Retrying visible map tiles…");map.invalidate();}),equal()); page.addView(nav);
        Ui.gap(page,18); LinearLayout coordinateCard=Ui.card(page);
        latitudeField=coordinateField("Latitude");longitudeField=coordinateField("Longitude");
        latitudeField.setText(String.format(Locale.US,"%.6f",lat));
        longitudeField.setText(String.format(Locale.US,"%.6f",lon));
        addCoordinateInput(coordinateCard,"Latitude",latitudeField);
        addCoordinateInput(coordinateCard,"Longitude",longitudeField);
        coordinateCard.addView(button("Go","Center map at entered coordinates",this::goToCoordinates), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout actions=new LinearLayout(this); actions.addView(button("Back","Close map",()->finish()),equal());
        if(pick){
            // The map center is exactly the point under the pin, because onDraw puts the pin's tip
            // at the view center.
            Button save=button("Save pin","Save selected delivery coordinates",()->{setResult(RESULT_OK,new Intent().putExtra("latitude",map.latitude).putExtra("longitude",map.longitude));finish();});
            save.setTextColor(Color.WHITE); save.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),Ui.bg(this,BLUE,15),null)); actions.addView(save,equal());
        }
        page.addView(actions);
        root.addView(pageScroll,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        Runnable appUpdatesPinned=()->Ui.alert(this,"Finish using the map first",pick?"Save your delivery pin, then return to App updates in your workspace to install.":"Return to your workspace and open App updates to install when you are ready.");
        appUpdateUi=new AppUpdateUi(this,appUpdatesPinned);
        FloatingAppButton.addTo(root,()->appUpdatesDialog=appUpdateUi.show());
        setContentView(root);
        // Reopens the updates dialog after layout if it was showing before recreation, but not
        // while the activity is going away.
        if(saved!=null && saved.getBoolean("appUpdatesOpen"))root.post(()->{if(!isFinishing()&&!isDestroyed())appUpdatesDialog=appUpdateUi.show();});
        page.requestFocus(); root.requestApplyInsets(); updateCoordinates();
        // Restores the raw typed text after the formatted values, so an unfinished entry survives
        // rotation.
        if(saved!=null){latitudeField.setText(saved.getString("latitudeInput",latitudeField.getText().toString()));longitudeField.setText(saved.getString("longitudeInput",longitudeField.getText().toString()));}
    }
    /**
     * Configuration, focus and resume changes each post the appearance check, so it runs after the
     * current event has finished.
     */
    @Override public void onConfigurationChanged(Configuration newConfig){super.onConfigurationChanged(newConfig);getWindow().getDecorView().post(this::applyAppearanceWhenSafe);}
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus)getWindow().getDecorView().post(this::applyAppearanceWhenSafe);}
    @Override protected void onResume(){super.onResume();Ui.applyPalette(AppAppearance.isDark(this));getWindow().getDecorView().post(this::applyAppearanceWhenSafe);}
    // Recreating while the user is typing would drop the keyboard, so wait until no field has focus.
    private void applyAppearanceWhenSafe(){
        if(appearanceRecreating || isFinishing() || isDestroyed()
                || !getWindow().getDecorView().hasWindowFocus() || getCurrentFocus() instanceof EditText) return;
        // Only recreates when AppAppearance reports a change. The flag is set first so that checks
        // already posted return early.
        if(!AppAppearance.needsRecreate(this)) return;
        appearanceRecreating=true;
        recreate();
    }

    /**
     * If no app can open the link, the URL is shown in a toast instead.
     */
    private void openLink(String url){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(ActivityNotFoundException e){Toast.makeText(this,url,Toast.LENGTH_LONG).show();}}

    /**
     * Latitude stops at ±85 because worldY's Mercator formula diverges toward the poles; the same
     * bounds are used by TileMap.center and the Go alert.
     */
    private boolean validCoordinates(double latitude,double longitude){
        return Double.isFinite(latitude)&&Double.isFinite(longitude)&&latitude>=-85&&latitude<=85&&longitude>=-180&&longitude<=180;
    }

    /**
     * Parse errors and out-of-range values share one alert, because invalid coordinates are
     * rethrown as NumberFormatException. After centering, the keyboard is hidden and focus moves
     * to the page, so applyAppearanceWhenSafe, which waits while an EditText has focus, can run.
     */
    private void goToCoordinates(){
        try{
            double nextLatitude=Double.parseDouble(latitudeField.getText().toString().trim());
            double nextLongitude=Double.parseDouble(longitudeField.getText().toString().trim());
            if(!validCoordinates(nextLatitude,nextLongitude))throw new NumberFormatException();
            map.center(nextLatitude,nextLongitude);
            InputMethodManager inputManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if(inputManager!=null)inputManager.hideSoftInputFromWindow(latitudeField.getWindowToken(),0);
            screenRoot.requestFocus();
            getWindow().getDecorView().post(this::applyAppearanceWhenSafe);
        }catch(NumberFormatException e){
            Ui.alert(this,"Check coordinates","Enter latitude −85 to 85 and longitude −180 to 180.");
        }
    }

    private EditText coordinateField(String hint){
        EditText field=new EditText(this);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setContentDescription(hint);
        // The signed decimal flag allows the negative coordinates of the southern and western
        // hemispheres.
        field.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
        Ui.type(field,16,Ui.INK,false);
        field.setHintTextColor(Ui.MUTED);
        field.setMinimumHeight(dp(56));
        field.setBackground(Ui.inputBackground(this));
        field.setPadding(dp(14),dp(14),dp(14),dp(14));
        return field;
    }

    private void addCoordinateInput(LinearLayout parent,String label,EditText field){
        TextView visibleLabel=Ui.text(parent,label,14,Ui.MUTED,true);
        // A generated id lets setLabelFor link the visible label to the field for accessibility
        // services.
        field.setId(View.generateViewId());
        visibleLabel.setLabelFor(field.getId());
        Ui.gap(parent,6);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin=dp(14);
        parent.addView(field,params);
    }

    /**
     * Does nothing until both views exist. It updates the visible text and the map's spoken
     * description together, so the two stay in step.
     */
    private void updateCoordinates(){if(coordinates!=null&&map!=null){coordinates.setText(String.format(Locale.US,"Center: %.6f, %.6f · Zoom %d",map.latitude,map.longitude,map.level));map.setContentDescription(String.format(Locale.US,"Map centered at latitude %.6f longitude %.6f, zoom %d. Use coordinate fields to move the map.",map.latitude,map.longitude,map.level));}}
    /**
     * Text of size 20 or more is bold, which here means only the 28-size title.
     */
    private TextView label(String text,int size,int color){TextView view=new TextView(this);view.setText(text);Ui.type(view,size,color,size>=20);return view;}
    /**
     * Runs the action on click, with a 52dp minimum height for the touch target and the minimum
     * widths cleared so the equal() weights decide the width.
     */
    private Button button(String text,String contentDescription,Runnable action){Button view=new Button(this);view.setText(text);view.setAllCaps(false);Ui.type(view,15,BLUE,true);view.setPadding(dp(12),dp(12),dp(12),dp(12));view.setMinWidth(0);view.setMinimumWidth(0);view.setMinHeight(dp(52));view.setMinimumHeight(dp(52));view.setBackground(new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE),Ui.bg(this,Ui.SOFT_BLUE,15),null));view.setContentDescription(contentDescription);view.setOnClickListener(click->action.run());return view;}
    /**
     * Zero width with weight 1 splits a row evenly among its buttons.
     */
    private LinearLayout.LayoutParams equal(){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);params.setMargins(dp(3),dp(4),dp(3),dp(4));return params;}
    /**
     * Converts dp to pixels, rounded: 256dp at density 2.75 is 704px.
     */
    private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * These keys are the ones onCreate reads back when saved is not null.
     */
    @Override protected void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);state.putBoolean("appUpdatesOpen",appUpdatesDialog!=null&&appUpdatesDialog.isShowing());if(latitudeField!=null)state.putString("latitudeInput",latitudeField.getText().toString());if(longitudeField!=null)state.putString("longitudeInput",longitudeField.getText().toString());if(map!=null){state.putDouble("mapLatitude",map.latitude);state.putDouble("mapLongitude",map.longitude);state.putInt("mapZoom",map.level);}}
    /**
     * Closing the map stops its worker threads and frees the cached bitmaps.
     */
    @Override protected void onDestroy(){if(appUpdateUi!=null)appUpdateUi.release();if(map!=null)map.close();super.onDestroy();}

    // Web Mercator slippy map drawing OpenStreetMap tiles, cached in memory and on disk.
    private final class TileMap extends View {
        /**
         * Tile edge in pixels; at zoom level z the world is 2^z tiles wide and high.
         */
        final float tile=dp(256);
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        final ExecutorService requests=Executors.newFixedThreadPool(2);
        /**
         * pending stops a tile from being queued twice; failed stops retries until the Retry
         * button clears it.
         */
        final Set<String> pending=ConcurrentHashMap.newKeySet(), failed=ConcurrentHashMap.newKeySet();
        /**
         * Replaced as a whole on each draw and volatile so workers see the latest set; workers
         * skip tiles that have scrolled out of view.
         */
        volatile Set<String> visible=Collections.emptySet();
        final File cacheDir=new File(getFilesDir(),"maps");
        /**
         * The LRU limit is measured in bitmap bytes, 16 MiB in total.
         */
        final LruCache<String,Bitmap> memory=new LruCache<String,Bitmap>(16*1024*1024){@Override protected int sizeOf(String key,Bitmap bitmap){return bitmap.getByteCount();}};
        double latitude,longitude;
        int level;
        float lastX,lastY; boolean moved;
        volatile boolean closed;

        TileMap(double latitude,double longitude,int zoom){
            super(MapActivity.this);
            this.latitude=latitude;this.longitude=longitude;level=Math.max(6,Math.min(17,zoom));
            setBackgroundColor(Ui.IMAGE_SURFACE);setFocusable(true);setClickable(true);if(!cacheDir.isDirectory())cacheDir.mkdirs();
        }

        /**
         * Converts longitude to world pixels: at level 6 with 256px tiles, longitude 0 maps to
         * 0.5×64×256 = 8192.
         */
        double worldX(double lon){return (lon+180)/360*(1<<level)*tile;}
        /**
         * Mercator projection: latitude 0 gives s=0 and log 1 = 0, so y is half the world height;
         * positive latitudes give smaller y.
         */
        double worldY(double lat){double s=Math.sin(Math.toRadians(lat));return (.5-Math.log((1+s)/(1-s))/(4*Math.PI))*(1<<level)*tile;}
        double longitudeAt(double x){return x/((1<<level)*tile)*360-180;}
        /**
         * The inverse of worldY, through atan(sinh(n)).
         */
        double latitudeAt(double y){double n=(1-y*2/((1<<level)*tile))*Math.PI;return Math.toDegrees(Math.atan(Math.sinh(n)));}
        /**
         * Clamps rather than wraps, so a drag stops at ±180 longitude and ±85 latitude.
         */
        void center(double lat,double lon){latitude=Math.max(-85,Math.min(85,lat));longitude=Math.max(-180,Math.min(180,lon));updateCoordinates();invalidate();}
        void zoom(int delta){level=Math.max(6,Math.min(17,level+delta));updateCoordinates();invalidate();}

        @Override protected void onDraw(Canvas canvas){
            // originX and originY are the world pixels at the view's top-left corner. With a
            // 1000px width, originX 7692 and 256px tiles, the columns run from 30 to
            // floor(8691/256) = 33.
            super.onDraw(canvas);if(getWidth()==0||getHeight()==0||closed)return;double originX=worldX(longitude)-getWidth()/2.0,originY=worldY(latitude)-getHeight()/2.0;int minX=(int)Math.floor(originX/tile),maxX=(int)Math.floor((originX+getWidth()-1)/tile),minY=(int)Math.floor(originY/tile),maxY=(int)Math.floor((originY+getHeight()-1)/tile),count=1<<level;
            // Keys use the wrapped column: tx −1 with 64 columns becomes 63, so wrapped copies
            // share one cache entry and one download.
            HashSet<String> nextVisible=new HashSet<>();ArrayList<int[]> queue=new ArrayList<>();
            // Columns wrap around horizontally; rows outside the world are skipped.
            for(int tx=minX;tx<=maxX;tx++)for(int ty=minY;ty<=maxY;ty++){if(ty<0||ty>=count)continue;int wx=((tx%count)+count)%count;String key=level+"-"+wx+"-"+ty;nextVisible.add(key);queue.add(new int[]{tx,ty,wx});}
            // Published before loading starts, so the worker's visible check sees this frame's
            // tiles.
            visible=nextVisible;
            for(int[] item:queue){
                String key=level+"-"+item[2]+"-"+item[1];float left=(float)(item[0]*tile-originX),top=(float)(item[1]*tile-originY);
                Bitmap bitmap=memory.get(key);if(bitmap!=null){canvas.drawBitmap(bitmap,null,new RectF(left,top,left+tile,top+tile),p);continue;}
                // A missing tile gets an outline placeholder and a load request; the style is
                // reset to FILL because the markers below rely on it.
                p.setColor(Ui.LINE);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1);canvas.drawRect(left,top,left+tile,top+tile,p);p.setStyle(Paint.Style.FILL);load(key,level,item[2],item[1]);
            }
            if(Double.isFinite(destinationLatitude))marker(canvas,destinationLatitude,destinationLongitude,BLUE,"D",originX,originY);
            // In pick mode a fixed pin is drawn with its tip at the view center, on top of the
            // destination marker.
            if(pick){float x=getWidth()/2f,y=getHeight()/2f;p.setColor(BLUE);Path point=new Path();point.moveTo(x,y);point.lineTo(x-dp(12),y-dp(21));point.lineTo(x+dp(12),y-dp(21));point.close();canvas.drawPath(point,p);canvas.drawCircle(x,y-dp(24),dp(15),p);p.setColor(Color.WHITE);canvas.drawCircle(x,y-dp(24),dp(5),p);}
        }

        void marker(Canvas canvas,double lat,double lon,int color,String text,double originX,double originY){
            // Draws a white 15dp ring under a 12dp colored disc. The text is centered, and the
            // baseline is moved down 4dp to center it vertically.
            float x=(float)(worldX(lon)-originX),y=(float)(worldY(lat)-originY);p.setColor(Color.WHITE);canvas.drawCircle(x,y,dp(15),p);p.setColor(color);canvas.drawCircle(x,y,dp(12),p);p.setColor(Color.WHITE);p.setTextSize(dp(12));p.setTextAlign(Paint.Align.CENTER);p.setFakeBoldText(true);canvas.drawText(text,x,y+dp(4),p);p.setFakeBoldText(false);
        }

        @Override public boolean onTouchEvent(MotionEvent event){
            switch(event.getActionMasked()){
                // Stops the enclosing ScrollView from taking over vertical drags while the map is
                // touched.
                case MotionEvent.ACTION_DOWN:lastX=event.getX();lastY=event.getY();moved=false;getParent().requestDisallowInterceptTouchEvent(true);return true;
                // Moves the center against the drag in world pixels: dragging 10px right lowers
                // worldX by 10, so the view moves west. More than 2px of combined movement marks
                // the gesture as a drag.
                case MotionEvent.ACTION_MOVE:float dx=event.getX()-lastX,dy=event.getY()-lastY;moved|=Math.abs(dx)+Math.abs(dy)>2;center(latitudeAt(worldY(latitude)-dy),longitudeAt(worldX(longitude)-dx));lastX=event.getX();lastY=event.getY();return true;
                // A touch that did not move counts as a click, and the parent may intercept again.
                case MotionEvent.ACTION_UP:if(!moved)performClick();getParent().requestDisallowInterceptTouchEvent(false);return true;
                case MotionEvent.ACTION_CANCEL:getParent().requestDisallowInterceptTouchEvent(false);return true;
                default:return true;
            }
        }

        /**
         * Overridden so accessibility clicks are handled; it always reports the click as handled.
         */
        @Override public boolean performClick(){super.performClick();return true;}

        void load(final String key,final int zoom,final int wx,final int wy){
            // Returns early if the map is closed, the tile failed, or pending.add finds the tile
            // already queued.
            if(closed||failed.contains(key)||!pending.add(key))return;requests.execute(()->{
                // Checks visibility again on the worker, since the user may have panned away while
                // the task waited.
                try{if(!closed&&visible.contains(key)){Bitmap bitmap=cachedOrDownload(key,zoom,wx,wy);if(bitmap!=null&&!closed){memory.put(key,bitmap);postInvalidate();}}}
                catch(Exception error){failed.add(key);File old=new File(cacheDir,key+".png");Bitmap bitmap=BitmapFactory.decodeFile(old.getAbsolutePath());if(bitmap!=null&&!closed){memory.put(key,bitmap);postInvalidate();}runOnUiThread(()->{if(!closed&&visible.contains(key))status.setText("Map tiles unavailable. Cached tiles may remain visible. Check internet, then Retry.");});}
                finally{pending.remove(key);}
            });
        }

        // Serves a fresh disk copy when possible, otherwise revalidates or downloads and honours the server's cache headers.
        Bitmap cachedOrDownload(String key,int zoom,int wx,int wy) throws Exception {
            // The properties file stores freshUntil, etag and lastModified for each tile.
            File file=new File(cacheDir,key+".png"),headerFile=new File(cacheDir,key+".properties");Properties headers=new Properties();
            if(headerFile.isFile())try(InputStream input=new FileInputStream(headerFile)){headers.load(input);}
            // Without a stored expiry, freshness is the file's modification time plus a week.
            long fresh;try{fresh=Long.parseLong(headers.getProperty("freshUntil",Long.toString(file.lastModified()+WEEK)));}catch(NumberFormatException ignored){fresh=file.lastModified()+WEEK;}
            // A fresh disk copy is used directly; if it cannot be decoded, the code falls through
            // to the network.
            if(file.isFile()&&fresh>System.currentTimeMillis()){Bitmap bitmap=BitmapFactory.decodeFile(file.getAbsolutePath());if(bitmap!=null)return bitmap;}
            if(closed||!visible.contains(key))return null;
            HttpURLConnection connection=(HttpURLConnection)new URL("https://tile.openstreetmap.org/"+zoom+"/"+wx+"/"+wy+".png").openConnection();
            connection.setRequestProperty("User-Agent","SampleMall/0.2.0 ("+getPackageName()+"; https://www.store.example)");connection.setConnectTimeout(10000);connection.setReadTimeout(10000);
            // Conditional headers are sent only when a disk copy exists, because a 304 response
            // reuses that file.
            if(file.isFile()){if(headers.containsKey("etag"))connection.setRequestProperty("If-None-Match",headers.getProperty("etag"));if(headers.containsKey("lastModified"))connection.setRequestProperty("If-Modified-Since",headers.getProperty("lastModified"));}
            try{
                // Any status other than 200 or 304 becomes an exception, which load's catch
                // handles.
                int status=connection.getResponseCode();if(status!=HttpURLConnection.HTTP_OK&&status!=HttpURLConnection.HTTP_NOT_MODIFIED)throw new IOException("Map unavailable: "+status);
                Bitmap bitmap;if(status==HttpURLConnection.HTTP_NOT_MODIFIED)bitmap=BitmapFactory.decodeFile(file.getAbsolutePath());else try(InputStream input=connection.getInputStream()){bitmap=BitmapFactory.decodeStream(input);}
                if(bitmap==null)throw new IOException("Invalid map tile");
                // Freshness starts from Expires, is replaced by max-age if present, and defaults
                // to a week if neither applies; no-cache makes the tile stale at once. For
                // example, max-age=3600 gives now plus 3,600,000 ms.
                String cacheControl=connection.getHeaderField("Cache-Control");long freshUntil=connection.getHeaderFieldDate("Expires",0);Matcher age=Pattern.compile("(?:^|,)\\s*max-age=(\\d+)",Pattern.CASE_INSENSITIVE).matcher(cacheControl==null?"":cacheControl);if(age.find())freshUntil=System.currentTimeMillis()+Long.parseLong(age.group(1))*1000L;if(freshUntil==0)freshUntil=System.currentTimeMillis()+WEEK;if(cacheControl!=null&&cacheControl.toLowerCase(Locale.ROOT).contains("no-cache"))freshUntil=System.currentTimeMillis();
                // With no-store nothing is written. A 304 rewrites only the header file. A 200
                // saves the decoded bitmap again as PNG before the headers.
                if(cacheControl==null||!cacheControl.toLowerCase(Locale.ROOT).contains("no-store")){if(status==HttpURLConnection.HTTP_OK)try(FileOutputStream output=new FileOutputStream(file)){bitmap.compress(Bitmap.CompressFormat.PNG,100,output);}headers.setProperty("freshUntil",Long.toString(freshUntil));if(connection.getHeaderField("ETag")!=null)headers.setProperty("etag",connection.getHeaderField("ETag"));if(connection.getHeaderField("Last-Modified")!=null)headers.setProperty("lastModified",connection.getHeaderField("Last-Modified"));try(FileOutputStream output=new FileOutputStream(headerFile)){headers.store(output,"Visible OpenStreetMap tile cache");}}
                // The online status text is restored only while no tile is marked failed.
                runOnUiThread(()->{if(!closed&&failed.isEmpty())MapActivity.this.status.setText("OpenStreetMap · Online tiles with local cache · No live tracking");});return bitmap;
            }finally{connection.disconnect();}
        }

        /**
         * Workers check closed before posting bitmaps, shutdownNow interrupts running tasks, and
         * evictAll frees the memory cache.
         */
        void close(){closed=true;visible=Collections.emptySet();requests.shutdownNow();memory.evictAll();}
    }
}
