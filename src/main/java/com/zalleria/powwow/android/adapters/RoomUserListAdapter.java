/*
 * Lists a room's online users for an AdapterView, taking ids from RoomUserList.keySetOnline and
 * showing them in a sorted order. The order puts the creator first and masters next, then online
 * users, then lower ord, then name ignoring case, and it is rebuilt on every notifyDataSetChanged.
 * getView recycles rows, keeps an AQuery in each row's tag and loads either a guest icon or a
 * network avatar. Selection is stored in each RoomUser's selected field, and setSelect keeps a
 * running count beside it.
 */
package com.zalleria.powwow.android.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.RoomUserList;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomUserListAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener{

    // Operations provided by the host of this adapter
    public static interface Callbacks {
        boolean isAuthority();
        String getRoomId();
        String getGroupNo();
        boolean isMYCreate();
        void setIsMYCreate(boolean bool);
        void sendMasterChange(String userno);
        void sendMasterWithDraw(boolean isAuthorityHandling);
        void onAuthorityToolOnoff(boolean Tool_onoff);
        void changeAuthType();
        PDFManager getPDFManager();
        public void inviteSingleUser();
        void onUserInvitationComplete();
    }

    private final LayoutInflater mInflater;

    private RoomUserList mRoomUserList;
    /**
     * Display order of user ids; every position-based method indexes this list and then looks the
     * user up in mRoomUserList.
     */
    private List<String> mSortedUserIds;

    /**
     * Changed only through setSelect, one step per call.
     */
    private int mSelectedCount = 0;

    private Callbacks mCallbacks;

    public RoomUserListAdapter(LayoutInflater layoutinflater, RoomUserList roomUserList, Callbacks callbacks) {
        mRoomUserList = roomUserList;
        mCallbacks = callbacks;
        // Initial user listing
        mSortedUserIds = sortByValueMasterAndOnline(roomUserList);
        mInflater = layoutinflater;
    }

    /**
     * Sorts a new list of the online ids, leaving the RoomUserList itself unchanged.
     */
    public List<String> sortByValueMasterAndOnline(RoomUserList roomUserList) {

        List<String> userIds = new ArrayList<String>();
        userIds.addAll(roomUserList.keySetOnline()); // Get only user ids of online

        Collections.sort(userIds, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                RoomUser roomUserLeft = roomUserList.get(lhs);
                RoomUser roomUserRight = roomUserList.get(rhs);

                // An id with no RoomUser sorts after one that has a user, and two missing users
                // compare equal.
                if (roomUserLeft == null)
                    return roomUserLeft == roomUserRight ? 0 : 1;

                // Always first to creator
                if (roomUserLeft.isCreator() != roomUserRight.isCreator())
                    return roomUserLeft.isCreator() ? -1 : 1;

                // Always second to master
                if (roomUserLeft.isMasetr() != roomUserRight.isMasetr()) {
                    if (!roomUserLeft.isMasetr()) {
                        return 1;
                    }
                    return -1;
                } else
                    // Group by ON / OFF LINE
                    if ((roomUserLeft.isOnline() || roomUserRight.isOnline())) {
                        if (!roomUserLeft.isOnline())
                            return 1;
                        if (!roomUserRight.isOnline())
                            return -1;
                    } else {
                        // Order by ord
                        if (roomUserLeft.ord == roomUserRight.ord) {
                            // Order by name
                            return roomUserLeft.usernm.compareToIgnoreCase(roomUserRight.usernm);
                        }
                        return roomUserLeft.ord >= roomUserRight.ord ? 1 : -1;
                    }

                // Both online: order by ord, then by name
                if (roomUserLeft.ord == roomUserRight.ord)
                    return roomUserLeft.usernm.compareToIgnoreCase(roomUserRight.usernm);
                return roomUserLeft.ord >= roomUserRight.ord ? 1 : -1;
            }
        });

        return userIds;
    }

    /**
     * The list is re-sorted before super is called, so the views redrawn after the notification
     * already see the new order and count.
     */
    @Override
    public void notifyDataSetChanged() {
        // Dynamically sort user listing
        mSortedUserIds = null;
        mSortedUserIds = sortByValueMasterAndOnline(mRoomUserList);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSortedUserIds.size();
    }

    @Override
    public Object getItem(int i) {
        // May return null when the id no longer maps to a user; getView then leaves the row's
        // contents unchanged.
        return mRoomUserList.get(mSortedUserIds.get(i));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A position past the sorted list returns null, not a row.
        if(position >= mSortedUserIds.size())
            return null;

        final String userId = mSortedUserIds.get(position);
        final RoomUser roomUser = (RoomUser) getItem(position);
        // The AQuery is created once per inflated row and reused whenever the row is recycled.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.cell_groupusers3, null);
            convertView.setTag(new AQuery(convertView));
        }

        AQuery aq = (AQuery)convertView.getTag();

        if (roomUser != null) {
            TextView tv_userId    = (TextView)convertView.findViewById(R.id.txt_userid);
            TextView tv_userName  = (TextView)convertView.findViewById(R.id.txt_usernm);
            TextView tv_userno  = (TextView)convertView.findViewById(R.id.txt_userno);
            // online equal to 0 enables the row's text; any other value disables it.
            if(roomUser.online == 0){
                tv_userName.setEnabled(true);
                tv_userId.setEnabled(true);
                tv_userno.setEnabled(true);

                if(roomUser.master == 1){
                } else if(roomUser.creator == 1){
                } else {
                }
            } else{
                tv_userName.setEnabled(false);
                tv_userId.setEnabled(false);
                tv_userno.setEnabled(false);

                // A selected user on a disabled row is deselected, which also lowers
                // mSelectedCount by one.
                if (roomUser.selected) {
                    setSelect(position, false);
                }

                if(roomUser.creator == 1 || roomUser.master == 1){
                } else if(roomUser.isGuest()){
                }
            }

            // Guests get a fixed icon; other users get an avatar URL built from the API server and
            // userno, cached for 900,000 ms (15 minutes).
            if(roomUser.isGuest()){
                aq.id(R.id.imgOnline).image(R.drawable.ico_guest);
            } else{
                BitmapAjaxCallback cb = new BitmapAjaxCallback();
                cb.expire(900000);
                cb.fileCache(true).memCache(true).animation(AQuery.FADE_IN_NETWORK).url(Utils.getAvataUrl(Utils.mApps.getApiServer(), roomUser.userno));
                aq.id(R.id.imgOnline).progress(R.id.progress).image(cb);
            }
            tv_userName.setText(roomUser.usernm);
            tv_userId.setText(roomUser.userid);
            tv_userno.setText(roomUser.userno);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The user at position must exist in mRoomUserList, since its field is read directly.
     */
    public String getUserId(int position) {
        return mRoomUserList.get(mSortedUserIds.get(position)).userid;
    }

    public String getUserNo(int position) {
        return mRoomUserList.get(mSortedUserIds.get(position)).userno;
    }

    public boolean getSelected(int position) {
        return mRoomUserList.get(mSortedUserIds.get(position)).selected;
    }

    public void setSelected(int position, boolean selected) {
        mRoomUserList.get(mSortedUserIds.get(position)).selected = selected;
    }

    /**
     * The count moves by one based on the value stored after setting, so for example setSelect(p,
     * true) called twice raises it by two.
     */
    public void setSelect(int position, boolean checked) {
        setSelected(position, checked);

        if(getSelected(position))
            mSelectedCount++;
        else
            mSelectedCount--;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d("alkjdflkajsdlfjaskdjfalksdjf","lkajsdlfjasldkjfaklsdjfakjsdf");
    }

    public boolean isChecked(int position) {
        return getSelected(position);
    }

}
