/*
 * Builds the About screen: it inflates the layout, shows the installed version name, turns three
 * text views into tappable HTML links and applies the medium font to them. All the work happens in
 * onCreateView, and the options and resume hooks only pass through to the base class.
 */
package com.caldelin.flightlog.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caldelin.flightlog.R;

public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the title field inherited from BaseFragment before the view is built.
        title = "FlightLog - About";
        View view = inflater.inflate(R.layout.about_screen_layout, container, false);
        TextView version = view.findViewById(R.id.app_version);
        try {
            // Looks up the app's own package info with flags 0. If that lookup fails, the catch
            // only logs the error and the version view keeps whatever text the layout gives it.
            String versionName = view.getContext().getPackageManager().getPackageInfo(view.getContext().getPackageName(), 0).versionName;
            version.setText("Version " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView website = view.findViewById(R.id.website);
        website.setText(Html.fromHtml("Visit <a href='http://studio.example'>Example Studio</a> on the web."));
        // Html.fromHtml only styles the anchor. Without LinkMovementMethod the link would be
        // drawn, but a tap would not open it, so the email and guide views get the same pair.
        website.setMovementMethod(LinkMovementMethod.getInstance());
        TextView email = view.findViewById(R.id.supportEmail);
        email.setText(Html.fromHtml("Support: <a href=\"mailto:support@studio.example\">support@studio.example</a>"));
        email.setMovementMethod(LinkMovementMethod.getInstance());
        TextView onlineGuide = view.findViewById(R.id.online_guide);
        onlineGuide.setText(Html.fromHtml("For usage see the <a href='http://studio.example/flightlog/flightlog_android_guide.html'>Online User Guide</a>"));
        onlineGuide.setMovementMethod(LinkMovementMethod.getInstance());
        ImageButton apps = view.findViewById(R.id.apps);
        // The null check lets a layout without this button still work. When the button is present
        // it gets an ACTION_VIEW handler that opens a store search, but it is then set INVISIBLE,
        // which keeps its space while hiding it and blocking taps.
        if (apps != null) {
            apps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "https://play.google.com/store/search?q=Jane+Doe&c=apps";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
            apps.setVisibility(View.INVISIBLE);
        }


        // The version view gets the font even when the version lookup above failed.
        FontLoader.getInstance(view.getContext()).applyMediumFont(website);
        FontLoader.getInstance(view.getContext()).applyMediumFont(email);
        FontLoader.getInstance(view.getContext()).applyMediumFont(version);
        FontLoader.getInstance(view.getContext()).applyMediumFont(onlineGuide);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
        }
        // No item ids are matched here, so every selection goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
