/*
 * Shows the user's followed friends as a list, each row marked by whether a location is known, and
 * lets the user refresh that list from the server. A refresh click is throttled through P, then
 * HttpCallAsyncLocalTask sends a GET with oper get_following_list. Its onPostExecute stores the
 * reply with P.setFollowingListJSON, rebuilds friendsArr from P.getFacebookJSONAsArr, installs a
 * new adapter and passes the parsed reply to BaseActivity.reregisterToFriends. Tapping a row opens
 * the map, sends a location request or opens the friend selector, depending on that friend's state
 * in P. A long-press and a row's options button open the same context menu, and optionPosition
 * carries the options button's row into onContextItemSelected.
 */
package com.netcompss.helpme.friends_locator;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendsListFragment extends ListFragment {
    /**
     * Rows behind the list, rebuilt from P by updateView, by onContextItemSelected and after a
     * refresh; list positions index straight into it.
     */
    private ArrayList<FacebookUserSelectedStruct> friendsArr;

    /**
     * Context menu item ids, offset from Menu.FIRST so the two stay distinct.
     */
    private static final int FORCE_LOCATION_ID = Menu.FIRST;
    private static final int CLEAN_PHONE_NUM_ID = Menu.FIRST + 1;
    /**
     * Row picked through a row's options button, or -1 when none is pending; the
     * clean-phone-number action uses it once and resets it.
     */
    private int optionPosition = -1;

    private boolean isTrialOver = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("helpme", "=======================FriendsListFragment onCreateView");
        View view =  inflater.inflate(R.layout.friends_list_fragment, container, false);

        Button refreshButton = (Button) view.findViewById(R.id.fragment_refresh_button);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without the user's Facebook id there is nothing to request, so the click ends
                // here.
                String userFacebookId = P.getUserFacebookId(getActivity().getApplicationContext());
                if (userFacebookId == null) {
                    Log.w("helpme", "userFacebookId is null, can't call HttpCallAsyncLocalTask");
                    return;
                }

                // One fixed id skips the throttle; any other id is turned away while
                // P.canClickOnRefresh returns false.
                if (!userFacebookId.equals("10000000000000001")) {
                    // not the privileged user
                    if (!P.canClickOnRefresh(getActivity().getApplicationContext())) {
                        Log.i("helpme", "MAX_RESRESH_CLICK_TIME_SECS: 60 not expired, not calling server");
                        return;
                    }
                } else {
                    Log.i("helpme", "user is Sam, defence mechanism override");
                }

                // The click time is stored before the request starts, whether or not the request
                // later succeeds.
                P.setRefreshClickTime(getActivity().getApplicationContext(), System.currentTimeMillis());

                HttpCallAsyncLocalTask task = new HttpCallAsyncLocalTask();

                int versionCode = P.getVersionCode(getActivity().getApplicationContext());
                // Parameters go as alternating name and value strings; callGet turns them into
                // ?oper=get_following_list&user_facebook_id=...&version_code=...&type=refresh.
                task.execute(new String[]{"oper", "get_following_list",
                        "user_facebook_id", userFacebookId,
                        "version_code", "" + versionCode,
                        "type", "refresh"});
            }
        });
        return view;
    }

    /**
     * Rebuilds the rows from the JSON already stored in P and replaces the adapter, with no server
     * call; FriendsListViewActivity's receiver calls it when a location broadcast arrives. The
     * values array only gives the adapter its size: its elements stay null, and getView reads
     * names from friendsArr instead.
     */
    public void updateView() {
        friendsArr = P.getFacebookJSONAsArr(getActivity().getApplicationContext());
        if (friendsArr != null) {
            String[] values = new String[friendsArr.size()];
            Log.i("helpme", "got arr: " + friendsArr.size());

            MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(getActivity().getApplicationContext(), friendsArr, values);
            setListAdapter(adapter);
        } else {
            Log.w("helpme", "getFacebookJSONAsArr is null, on FriendsListFragment");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registering the list makes a long-press on a row open onCreateContextMenu with that
        // row's menu info.
        registerForContextMenu(getListView());
        // A long-press opens the menu for its own row, so it drops any position left by a row's
        // options button. The options button's own menu passes that button as the view.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getId() != R.id.row_options_button) {
                    optionPosition = -1;
                }
                // Returning false leaves the long-press unconsumed, so the context menu registered
                // above still opens.
                return false;
            }
        });

        // First fill of the list from stored data, once the list view exists.
        updateView();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Relies on friendsArr having been filled by updateView or a refresh; the clicked position
        // indexes it directly.
        String facebookId = friendsArr.get(position).facebookId;

        // Three cases: a followed friend with updated location opens MapsActivity for that id; a
        // followed friend without location gets a location request and a toast; anyone else opens
        // the friend selector dialog.
        if (P.isInFollowingListArr(getActivity().getApplicationContext(), facebookId) &&
            P.isLocationInformationUpdated(getActivity().getApplicationContext(), facebookId)) {

            Intent i = new Intent(getActivity(), MapsActivity.class);
            i.putExtra("facebookId", facebookId);
            getActivity().startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else if (P.isInFollowingListArr(getActivity().getApplicationContext(), facebookId)) {
            //Sending location request
            ((BaseActivity)getActivity()).sendLocationRequestToUser(facebookId);

            Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_location_info), Toast.LENGTH_LONG);
            toast.show();

        } else {
            ((BaseActivity) getActivity()).createFriendsSelectorDialog(true);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo
    ) {
        Log.i("helpme", "===onCreateContextMenu===");
        super.onCreateContextMenu(menu, v, menuInfo);

        // The same two items are added whichever view opened the menu, a row or its options
        // button.
        menu.add(Menu.NONE, FORCE_LOCATION_ID, Menu.NONE, getString(R.string.force_location))
                .setIcon(android.R.drawable.ic_menu_send);
        menu.add(Menu.NONE, CLEAN_PHONE_NUM_ID, Menu.NONE, getString(R.string.clean_phone_num))
                .setIcon(android.R.drawable.ic_menu_delete);
}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        // friendsArr is reloaded from P before the position below is looked up.
        friendsArr = P.getFacebookJSONAsArr(getActivity().getApplicationContext());

        switch (item.getItemId()) {
            case FORCE_LOCATION_ID:
                Log.i("helpme", "Force Location context menu selected");
                // This item only shows a notice; no location request is sent from here.
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.play_store_restriction), Toast.LENGTH_LONG).show();

                result =  true;
                break;

            case CLEAN_PHONE_NUM_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The row id is used as the index; an ArrayAdapter reports each row's position as
                // its id.
                int pos = (int) info.id;

                // Row 0 and an options-button opening are told apart by optionPosition: a
                // long-press resets it to -1, so only a pending options-button row replaces pos.
                // Example: options button on row 3 sets optionPosition to 3, pos reads 0, so pos
                // becomes 3 and optionPosition returns to -1.
                if (pos == 0 && optionPosition != -1) {
                    // fall back to the position set by the row's options button
                    pos = optionPosition;
                    optionPosition = -1;
                }
                Log.d("helpme", "position: " + pos);
                String facebookId = friendsArr.get(pos).facebookId;
                Log.i("helpme", "facebookId: " + facebookId);
                // Stores null as the phone number for this friend's id.
                P.setPhoneNumberForUserID(getActivity().getApplicationContext(), facebookId, null);

                result =  true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Inflates a fresh row for every position without reusing convertView; names and icons come
     * from the friendsArr it was given, not from the String values.
     */
    private class MySimpleArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        ArrayList<FacebookUserSelectedStruct> friendsArr;

        public MySimpleArrayAdapter(Context context, ArrayList<FacebookUserSelectedStruct> friendsArr, String[] values) {
            // The resource id -1 is never inflated, since getView builds every row itself.
            super(context, -1, values);
            this.context = context;
            this.friendsArr = friendsArr;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.row_layout2, parent, false);

            // captured by the click listener
            final int pos = position;

            TextView textView = (TextView) rowView.findViewById(R.id.row_name);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.row_icon);

            ImageView optionsView = (ImageView) rowView.findViewById(R.id.row_options_button);
            optionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("helpme", "optionsView clicked, pos: " + pos);
                    // Remembers this row for onContextItemSelected, because the menu opens on the
                    // button rather than on a list row.
                    optionPosition = pos;
                    getActivity().openContextMenu(v);
                }
            });

            textView.setText(friendsArr.get(pos).name);

            // Icon order: an updated location gives ic_ok first, then a followed friend without
            // location gives ic_no_location, otherwise ic_nok.
            if (P.isLocationInformationUpdated(getActivity().getApplicationContext(), friendsArr.get(pos).facebookId)) {
                    imageView.setImageResource(R.mipmap.ic_ok);
            } else if (P.isInFollowingListArr(getActivity().getApplicationContext(), friendsArr.get(pos).facebookId)) {
                    imageView.setImageResource(R.mipmap.ic_no_location);
            } else {
                imageView.setImageResource(R.mipmap.ic_nok);
            }

            return rowView;
        }
    }

    /**
     * The helper class performs the HTTP call asynchronously
     * and refreshes the friends list with the server response
     *
     */
    public class HttpCallAsyncLocalTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Every request goes to this base URL (P.getServerUrl), with the parameters appended as a
         * query string.
         */
        private final String urlServerBase = P.getServerUrl();

        /**
         * Taken from params[1] in callGet.
         */
        private String oper;
        /**
         * Body of the last GET, or an exception message; written on the worker thread and read by
         * onPostExecute on the UI thread.
         */
        private String serverResponse;

        /**
         * Runs on a worker thread; the result is always 0, so onPostExecute judges the outcome by
         * serverResponse alone.
         */
        protected Integer doInBackground(String... params) {
            return callGet(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        // call GET to the server
        private StringBuffer requestGet(String urlString) throws Exception {
            InputStream inputStream;
            HttpURLConnection connection = null;
            BufferedReader rd;
            String line;
            // Response lines are appended without their line breaks.
            StringBuffer chaine = new StringBuffer("");

            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Chrome");
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                inputStream = connection.getInputStream();
                rd = new BufferedReader(new InputStreamReader(inputStream));

                while ((line = rd.readLine()) != null) {
                    chaine.append(line);
                }
                rd.close();
            } catch (IOException e1) {
                // An IOException is logged and the text read so far is returned, so the caller
                // gets a possibly empty string instead of an exception.
                serverResponse = e1.getMessage();
                Log.e("helpme", e1.getMessage(), e1);
            } finally {
                if (connection != null) {
                    // Disconnect runs after success and after failure alike.
                    connection.disconnect();
                }
            }

            return chaine;
        }


        /**
         * Builds the query from alternating name/value params and needs at least two of them,
         * since i == 0 reads params[1]. Trace for {"oper","x","a","1"}: i=0 appends ?oper= and
         * records x; i=1 appends x; i=2 appends &a=; i=3 appends 1, giving base?oper=x&a=1.
         */
        private Integer callGet(String... params) {
            try {
                StringBuilder req = new StringBuilder();
                req.append(urlServerBase);

                // isName flips after every element, so even indexes are names and odd indexes are
                // values.
                boolean isName = true;
                for (int i = 0; i < params.length; i++) {
                    if (i == 0) {
                        req.append("?" + params[i] + "=");
                        this.oper = params[i+1];
                        Log.i("helpme", "=========== setting oper: " + this.oper);
                    } else if (isName) {
                        req.append("&").append(params[i]).append("=");
                    } else {
                        req.append(params[i]);
                    }

                    if (isName) {
                        isName = false;
                    } else {
                        isName = true;
                    }
                }
                Log.i("helpme", "req: " + req.toString());
                serverResponse = requestGet(req.toString()).toString();
            } catch (Exception e) {
                // Any other failure is logged here, and serverResponse keeps whatever it held.
                Log.e("helpme", e.getMessage(), e);
            }

            Log.d("helpme", "Done!");
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            Log.i("helpme", "get_following_list onPostExecute...");

                // The fragment may have been detached while the request ran, and then there is no
                // context to store into or list to update.
                if(getActivity() == null || getActivity().getApplicationContext() == null) {
                    Log.e("helpme", "FriendsListFragment can't get activity, not updating UI after server call");
                    return;
                }

                JSONArray friendsArr = null;
                try {
                    // The reply is parsed as a JSON array before anything is stored; if parsing
                    // fails, the stored following list is left as it was.
                    friendsArr = new JSONArray(serverResponse);
                    if (serverResponse != null) {
                        Log.i("helpme", "friendsArr: " + friendsArr);
                        P.setFollowingListJSON(getActivity().getApplicationContext(), serverResponse);

                        // update the UI
                        FriendsListFragment.this.friendsArr = P.getFacebookJSONAsArr(getActivity().getApplicationContext());

                        if (FriendsListFragment.this.friendsArr != null) {
                            String[] values = new String[FriendsListFragment.this.friendsArr.size()];
                            Log.i("helpme", "got facebook arr: " + FriendsListFragment.this.friendsArr.size());

                            // Installs a new adapter, as updateView does, so the rows show the
                            // fresh list.
                            MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(getActivity().getApplicationContext(), FriendsListFragment.this.friendsArr, values);
                            setListAdapter(adapter);

                            ((BaseActivity) getActivity()).reregisterToFriends(friendsArr);

                        } else {
                            Log.w("helpme", "getFacebookJSONAsArr is null, on FriendsListFragment");
                        }


                    } else {
                        Log.e("helpme", "get_following_list servers response is null");
                    }
                } catch (JSONException e) {
                    Log.e("helpme", "Failed for parse as JSONArray");
                    Log.e("helpme", e.getMessage());
                }
        }
    }
}
