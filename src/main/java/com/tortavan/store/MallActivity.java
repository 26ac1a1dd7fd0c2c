/*
 * Builds one scrolling page in code and rebuilds it from scratch on every render, from the
 * repository's latest snapshot. onCreate applies the appearance before super.onCreate, places the
 * scroll view and the floating update button in a root that pads itself for the system bars, then
 * renders cached data, starts a sync and handles a showAlerts intent. The openOrder field decides
 * whether an order's detail card is drawn. The alerts field always points at the newest alerts
 * card, so scrolling can find it.
 */
package com.tortavan.store;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;

/** The shopper's workspace: the app's start, joining the storefront, order notices, updates and the map. */
public final class MallActivity extends Activity {

    private RemoteMallRepository repository;
    private LiveUpdateInbox inbox;
    private AppUpdateUi appUpdateUi;
    private LinearLayout page, alerts;
    private ScrollView pageScroll;
    /**
     * Empty means no order is open, because Ui.find then returns an empty object and no detail
     * card is drawn.
     */
    private String openOrder="";

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppAppearance.wrapBaseContext(base));
    }

    @Override public void onCreate(Bundle saved){
        // Must run before super.onCreate so the chosen theme is in place before the window is
        // created.
        AppAppearance.applyBeforeCreate(this);
        super.onCreate(saved);
        AppAppearance.applySystemBars(this);
        repository=RemoteMallRepository.get(this);
        inbox=new LiveUpdateInbox(this,repository.endpoint());
        page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        // The 84dp bottom padding, against 16dp at the top, leaves extra scroll room below the
        // last view.
        page.setBackgroundColor(Ui.BG); page.setPadding(Ui.dp(this,20),Ui.dp(this,16),Ui.dp(this,20),Ui.dp(this,84));
        FrameLayout root=new FrameLayout(this);
        pageScroll=Ui.scroll(this,page);
        pageScroll.setBackgroundColor(Ui.BG);
        // System bar insets become the root's padding so content clears the bars. The insets are
        // returned unconsumed.
        root.setOnApplyWindowInsetsListener((view,insets)->{
            view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.addView(pageScroll,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        appUpdateUi=new AppUpdateUi(this,()->AppUpdater.get(this).install(this));
        FloatingAppButton.addTo(root,appUpdateUi::show);
        setContentView(root);
        // Asks for insets again now that the listener is attached.
        root.requestApplyInsets();
        // Renders the cached snapshot first, which shows "Connecting to the mall…" before any
        // sync. The sync then renders again when it answers.
        render();
        sync();
        showAlerts(getIntent());
    }

    /** The notification's tap brings the alerts into view. */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);showAlerts(intent);}

    /**
     * Posted so the scroll runs after layout has given the alerts card its position.
     */
    private void showAlerts(Intent intent){if(intent.getBooleanExtra("showAlerts",false))pageScroll.post(()->pageScroll.scrollTo(0,alerts.getTop()));}

    private void sync(){repository.sync(this::render);}

    /** Builds the page again from the repository's data, after every sync, submit and tap. */
    private void render(){
        // Sync and submit callbacks can arrive after the activity is closing. Building views then
        // is skipped.
        if(isFinishing()||isDestroyed())return;
        JSONObject data=repository.snapshot();
        // The inbox sees every snapshot that gets rendered.
        inbox.observe(data);
        page.removeAllViews();
        Ui.text(page,getString(R.string.app_name),28,Ui.INK,true);
        String error=data.optString("connectionError");
        if(!error.isEmpty())Ui.text(page,error,14,Ui.ERROR,false);
        else if(data.optLong("lastSyncedAt")==0)Ui.text(page,"Connecting to the mall…",14,Ui.MUTED,false);
        Ui.button(page,error.isEmpty()?"Refresh":"Retry",false,this::sync);
        appUpdateUi.renderBanner(page);
        // Looked up again on each render, so an order missing from new data hides its card while
        // openOrder keeps its id.
        JSONObject order=Ui.find(data.optJSONArray("orders"),openOrder);
        if(order.length()>0){
            LinearLayout detail=Ui.card(page);
            Ui.text(detail,order.optString("id"),20,Ui.INK,true);
            Ui.line(detail,"Status",order.optString("status"));
            Ui.line(detail,"Total",Ui.money(order.optLong("total")));
            DirectStoreUi.order(this,detail,order,BuildConfig.APP_ROLE,this::render);
            Ui.button(detail,"Close order",false,()->{openOrder="";render();});
        }
        renderAlerts(data);
        Ui.button(page,"Local service map",false,()->openMap(data));
        if(DirectStoreUi.enabled(data))DirectStoreUi.management(this,page,data,BuildConfig.APP_ROLE,this::openOrder,this::render);
    }

    /**
     * Scrolls to the top, where the detail card appears under the title, status line, refresh
     * button and banner.
     */
    private void openOrder(String id){openOrder=id;render();pageScroll.scrollTo(0,0);}

    private void renderAlerts(JSONObject data){
        alerts=Ui.card(page);
        Ui.text(alerts,"Order alerts",20,Ui.INK,true);
        Switch device=new Switch(this);
        device.setText("Device notifications");
        Ui.type(device,15,Ui.INK,true);
        device.setChecked(inbox.enabled());
        // Android 13 and later ask the user before the app may post notifications.
        device.setOnCheckedChangeListener((ignored,checked)->{
            inbox.setEnabled(checked);
            if(checked&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},27);
        });
        alerts.addView(device);
        if(!inbox.warning().isEmpty())Ui.text(alerts,inbox.warning(),14,Ui.ERROR,false);
        JSONArray notices=inbox.visible(data,"");
        if(notices.length()==0)Ui.text(alerts,"No order updates yet.",14,Ui.MUTED,false);
        else Ui.button(alerts,"Mark all read",false,()->{inbox.markRead(data,"*");render();});
        for(int i=0;i<notices.length();i++){
            JSONObject notice=notices.optJSONObject(i);
            // Unread notices get a "● New" prefix. Title, time and body fill two lines.
            Ui.button(alerts,(notice.optBoolean("read")?"":"● New · ")+notice.optString("title")+" · "+LiveUpdateInbox.time(notice)+"\n"+notice.optString("body"),false,
                    ()->{inbox.markRead(data,notice.optString("id"));openOrder(notice.optString("orderId"));});
        }
    }

    private void openMap(JSONObject data){
        JSONObject session=data.optJSONObject("session");
        // With no session the id is empty, and the location name comes out empty too.
        String locationId=session==null?"":session.optString("locationId");
        startActivity(new Intent(this,MapActivity.class).putExtra("locationId",locationId)
                .putExtra("locationName",Ui.find(data.optJSONArray("locations"),locationId).optString("name")));
    }

    /**
     * Releases the update UI before the activity's own teardown.
     */
    @Override protected void onDestroy(){appUpdateUi.release();super.onDestroy();}
}
