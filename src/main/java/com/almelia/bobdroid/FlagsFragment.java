/*
 * Shows a grid of 32 tappable country tiles inflated from fragment_flags and forwards each tap to
 * the hosting MainActivity as a lowercase country key. onCreateView looks up one RelativeLayout
 * per tile by id, stores the host activity in main, and attaches a click handler to every tile
 * that calls setFlag with the tile's key and then setColorChanged(true). When
 * fragmentBecameVisible is called through FragmentVisibleInterface, it sets a mode, resets the
 * selection to "algeria" and signals the change in the same way. onCreateView must run before
 * fragmentBecameVisible, because main is assigned only there and is null until then.
 */
package com.almelia.bobdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FlagsFragment extends Fragment implements MainActivity.FragmentVisibleInterface{

    /**
     * One field per country tile. Each field name matches both its R.id and the key string its
     * handler sends. Adding a country therefore takes four matching edits: a field here, a view in
     * the layout, a findViewById lookup and a listener with the same key.
     */
    private RelativeLayout algeria,argentina,australia,belgium,bosnia,
            brazil,cameroon, chile, colombia,costarica,cotedivoire,
            croatia,ecuador,england,france,germany,ghana,greece,honduras,
            iran,italy,japan,korea,mexico,netherlands,nigeria,portugal,
            russia,spain,switzerland,uruguay,usa;
    public static final String PREFS_NAME = "com.almelia.bobdroid";
    public SharedPreferences settings;
    private MainActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cast to ViewGroup so findViewById can search its children. The
        // layout's top element must be a ViewGroup, or this cast throws ClassCastException.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_flags, null);

        //find views
        algeria = (RelativeLayout) root.findViewById(R.id.algeria);
        // Every lookup casts to RelativeLayout, so each id must name a RelativeLayout in
        // fragment_flags. If an id is absent from that layout, findViewById returns null here and
        // the matching setOnClickListener call below throws NullPointerException.
        argentina = (RelativeLayout) root.findViewById(R.id.argentina);
        australia = (RelativeLayout) root.findViewById(R.id.australia);
        belgium = (RelativeLayout) root.findViewById(R.id.belgium);
        bosnia = (RelativeLayout) root.findViewById(R.id.bosnia);
        brazil = (RelativeLayout) root.findViewById(R.id.brazil);
        cameroon = (RelativeLayout) root.findViewById(R.id.cameroon);
        chile = (RelativeLayout) root.findViewById(R.id.chile);
        colombia = (RelativeLayout) root.findViewById(R.id.colombia);
        costarica = (RelativeLayout) root.findViewById(R.id.costarica);
        cotedivoire = (RelativeLayout) root.findViewById(R.id.cotedivoire);
        croatia = (RelativeLayout) root.findViewById(R.id.croatia);
        ecuador = (RelativeLayout) root.findViewById(R.id.ecuador);
        england = (RelativeLayout) root.findViewById(R.id.england);
        france = (RelativeLayout) root.findViewById(R.id.france);
        germany = (RelativeLayout) root.findViewById(R.id.germany);
        ghana = (RelativeLayout) root.findViewById(R.id.ghana);
        greece = (RelativeLayout) root.findViewById(R.id.greece);
        honduras = (RelativeLayout) root.findViewById(R.id.honduras);
        iran = (RelativeLayout) root.findViewById(R.id.iran);
        italy = (RelativeLayout) root.findViewById(R.id.italy);
        japan = (RelativeLayout) root.findViewById(R.id.japan);
        korea = (RelativeLayout) root.findViewById(R.id.korea);
        mexico = (RelativeLayout) root.findViewById(R.id.mexico);
        netherlands = (RelativeLayout) root.findViewById(R.id.netherlands);
        nigeria = (RelativeLayout) root.findViewById(R.id.nigeria);
        portugal = (RelativeLayout) root.findViewById(R.id.portugal);
        russia = (RelativeLayout) root.findViewById(R.id.russia);
        spain = (RelativeLayout) root.findViewById(R.id.spain);
        switzerland = (RelativeLayout) root.findViewById(R.id.switzerland);
        uruguay = (RelativeLayout) root.findViewById(R.id.uruguay);
        usa = (RelativeLayout) root.findViewById(R.id.usa);

        // The cast requires the fragment to be attached to MainActivity; under any other host it
        // throws ClassCastException. The handlers below and fragmentBecameVisible all use this
        // stored reference.
        main = (MainActivity) getActivity();

        // Each handler makes the same two calls in the same order: it selects the flag by its key,
        // then passes true to setColorChanged. Only the key string differs between tiles. The
        // anonymous listener reads the field main at click time, so it uses whatever activity was
        // stored above.
        algeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("algeria");
                main.setColorChanged(true);
            }
        });
        argentina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("argentina");
                main.setColorChanged(true);
            }
        });
        australia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("australia");
                main.setColorChanged(true);
            }
        });
        belgium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("belgium");
                main.setColorChanged(true);
            }
        });
        bosnia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("bosnia");
                main.setColorChanged(true);
            }
        });
        brazil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("brazil");
                main.setColorChanged(true);
            }
        });
        cameroon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("cameroon");
                main.setColorChanged(true);
            }
        });
        chile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("chile");
                main.setColorChanged(true);
            }
        });
        colombia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("colombia");
                main.setColorChanged(true);
            }
        });
        costarica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys are lowercase with spaces and punctuation removed. For example, Costa Rica
                // is sent as "costarica" and the next tile as "cotedivoire". A key has to be
                // spelled exactly like this wherever it is matched.
                main.setFlag("costarica");
                main.setColorChanged(true);
            }
        });
        cotedivoire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("cotedivoire");
                main.setColorChanged(true);
            }
        });
        croatia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("croatia");
                main.setColorChanged(true);
            }
        });
        ecuador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("ecuador");
                main.setColorChanged(true);
            }
        });
        england.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tile sends its own key, "england", in the same form as the other country
                // keys.
                main.setFlag("england");
                main.setColorChanged(true);
            }
        });
        france.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("france");
                main.setColorChanged(true);
            }
        });
        germany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("germany");
                main.setColorChanged(true);
            }
        });
        ghana.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("ghana");
                main.setColorChanged(true);
            }
        });
        greece.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("greece");
                main.setColorChanged(true);
            }
        });
        honduras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("honduras");
                main.setColorChanged(true);
            }
        });
        iran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("iran");
                main.setColorChanged(true);
            }
        });
        italy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("italy");
                main.setColorChanged(true);
            }
        });
        japan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("japan");
                main.setColorChanged(true);
            }
        });
        korea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the other tiles, the key is the bare lowercase name "korea", the same as
                // the field and view id.
                main.setFlag("korea");
                main.setColorChanged(true);
            }
        });
        mexico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("mexico");
                main.setColorChanged(true);
            }
        });
        netherlands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("netherlands");
                main.setColorChanged(true);
            }
        });
        nigeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("nigeria");
                main.setColorChanged(true);
            }
        });
        portugal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("portugal");
                main.setColorChanged(true);
            }
        });
        russia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("russia");
                main.setColorChanged(true);
            }
        });
        spain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("spain");
                main.setColorChanged(true);
            }
        });
        switzerland.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("switzerland");
                main.setColorChanged(true);
            }
        });
        uruguay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("uruguay");
                main.setColorChanged(true);
            }
        });
        // This is the last of the 32 tiles. With this listener attached, every field declared
        // above has a handler, so tapping any tile changes the selection.
        usa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.setFlag("usa");
                main.setColorChanged(true);
            }
        });

        // Returning root makes it this fragment's view. The tile fields and their listeners stay
        // bound to this particular tree, and a later onCreateView rebinds them to a freshly
        // inflated one.
        return root;
    }

    @Override
    public void onPause() {
        // Fragment subclasses must call super.onPause(), or the framework throws
        // SuperNotCalledException. No other work is done on pause.
        super.onPause();
    }


    //When this fragment becomes visible, switch to flag mode and show the default flag.
    @Override
    public void fragmentBecameVisible() {
        // The mode is set before the flag, so it is already in place when setFlag and
        // setColorChanged run. If this is called before onCreateView has assigned main, it throws
        // NullPointerException.
        main.setMode(4);
        // The selection resets to "algeria", the first tile, every time the fragment becomes
        // visible. A tile chosen on an earlier visit is therefore not kept.
        main.setFlag("algeria");
        // This final call matches the one in the tap handlers. Showing the fragment and tapping a
        // tile both end with a flag key set and setColorChanged(true) called.
        main.setColorChanged(true);
    }
}
