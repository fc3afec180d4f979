/*
 * Lists a team's players in a ListView, optionally preceded by rows for the team's booked matches.
 * The three-argument constructor copies each War's fields into a Player and puts those rows ahead
 * of the players in one list. getItemViewType then splits rows by warFightId, and getView inflates
 * and fills the match layout or the player layout to match. Tapping a match row's status passes
 * that row's Player and the Handler from setHandler to DataService.commAcceptWar. Player rows with
 * playerId 0 are drawn as empty slots.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.UIManager;

import java.util.ArrayList;

/**
 * @comment 球队详情球员列表的adapter
 */
public class TeamDetailedPlayerAdapter extends BaseAdapter {
    private Context context;
    /**
     * One list feeds every row, with any match rows first and player rows after them.
     */
    private ArrayList<Player> playerList;
    private User user;
    /**
     * These values are returned by getItemViewType, and getViewTypeCount is sized to hold both.
     */
    private static final int ITEM_WAR = 1;
    private static final int ITEM_PLAYER = 2;
    private Resources rs;
    private Handler handler;

    public TeamDetailedPlayerAdapter(Context context,
                                     ArrayList<Player> pList,
                                     ArrayList<War> wList) {
        this.context = context;
        // 我的球队动态里 球队详情 合并 预约比赛
        if (wList != null && wList.size() != 0) {
            // A fresh list is built only when there are matches, so the caller's wList is never
            // changed.
            playerList = new ArrayList<Player>();
            for (War w : wList) {
                // A Player is used only to carry the match fields; getItemViewType later tells it
                // apart from a real player by its warFightId.
                Player p = new Player();
                p.warSiteType = w.getWarSiteType();
                p.warFightId = w.getWarFightId();
                p.warStatus = w.getWarStatus();
                p.warDate = w.getWarDate();
                p.warTime = w.getWarTime();
                p.warAddress = w.getWarAddress();
                playerList.add(p);
            }
        }
        // Players are appended after the matches, so 2 wars and 3 players give 5 rows, with
        // positions 0 and 1 drawn as matches. Without matches, the caller's pList is used as is,
        // so later changes to it show up here.
        if (playerList != null) {
            playerList.addAll(pList);
        } else {
            playerList = pList;
        }
        rs = context.getResources();
    }

    public TeamDetailedPlayerAdapter(Context context,
                                     ArrayList<Player> playerList) {
        this.context = context;
        this.playerList = playerList;
        App app = (App) context.getApplicationContext();
        user = app.getUserOrBlank();
    }

    /**
     * The click listeners read this field when tapped, so a handler set after the rows are bound
     * is still the one used.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return playerList.size();
    }

    @Override
    public Object getItem(int position) {
        return playerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A warFightId of 0 means a player row, and any other value means a match row.
     */
    @Override
    public int getItemViewType(int position) {
        Player p = (Player) getItem(position);
        if (p.warFightId == 0) {
            return ITEM_PLAYER;
        } else {
            return ITEM_WAR;
        }
    }

    @Override
    public int getViewTypeCount() {
        // view types are 1 and 2, so the count must exceed the largest type
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is worked out first because ListView only hands back a convertView of the same
        // type. That lets the holder's fields for this type be used safely below.
        int viewType = getItemViewType(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            switch (viewType) {
                case ITEM_WAR:
                    convertView = View.inflate(context, R.layout.item_war_of_teamdetailed, null);
                    holder.warHostOrV = (TextView) convertView.findViewById(R.id.iteam_war_of_teamdetailed_host_tv);
                    holder.warContent = (TextView) convertView.findViewById(R.id.iteam_war_of_teamdetailed_content_tv);
                    holder.warStatus = (TextView) convertView.findViewById(R.id.iteam_war_of_teamdetailed_status_tv);
                    break;
                case ITEM_PLAYER:
                    convertView = View.inflate(context, R.layout.item_comm_player, null);
                    holder.head = (ImageView) convertView.findViewById(R.id.comm_player_head_iv);
                    holder.start = (ImageView) convertView.findViewById(R.id.comm_player_start_iv);
                    holder.name = (TextView) convertView.findViewById(R.id.comm_player_name_tv);
                    holder.post = (TextView) convertView.findViewById(R.id.comm_player_post_tv);
                    holder.height = (TextView) convertView.findViewById(R.id.comm_player_height_tv);
                    holder.weight = (TextView) convertView.findViewById(R.id.comm_player_weight_tv);
                    holder.lackplayer = (TextView) convertView.findViewById(R.id.comm_player_lackplayer_tv);
                    holder.root = (RelativeLayout) convertView.findViewById(R.id.comm_player_root);
                    break;
            }
            // The holder is stored on the view so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Player p = (Player) getItem(position);
        // Player rows use the player layout and match rows the match layout, chosen the same way
        // as in getItemViewType.
        if (p.warFightId == 0) {
            // playerId 0 marks an open slot, and only the lackplayer text is shown. Every view
            // hidden or cleared here is set again in the other branch, because views are reused
            // across rows.
            if (p.playerId == 0) {
                holder.root.setBackgroundDrawable(null);
                holder.start.setVisibility(View.GONE);
                holder.name.setText(null);
                holder.post.setText(null);
                holder.head.setVisibility(View.GONE);
                holder.height.setVisibility(View.GONE);
                holder.weight.setVisibility(View.GONE);
                holder.lackplayer.setVisibility(View.VISIBLE);
            } else {
                holder.root.setBackgroundColor(Color.WHITE);
                holder.lackplayer.setVisibility(View.GONE);
                holder.head.setVisibility(View.VISIBLE);
                holder.height.setVisibility(View.VISIBLE);
                holder.weight.setVisibility(View.VISIBLE);
                ImageManager.getInstance().displayImage(p.playerHead, holder.head, ImageManager.getUserHeadOptions());
                if (p.captain) {
                    holder.start.setVisibility(View.VISIBLE);
                } else {
                    holder.start.setVisibility(View.GONE);
                }
                holder.name.setText(p.playerName);
                holder.post.setText(p.playerPost);
                holder.height.setText(p.playerHeight);
                holder.weight.setText(p.playerWeight);

            }

        } else {

            // The label is the host or visitor text for the site type, followed by the fixed
            // suffix "约赛".
            holder.warHostOrV.setText((String) War.parseHostOrVisitor(rs, p.warSiteType) + "约赛");
            String address = p.warAddress;
            // The address line is added only when there is an address; with an empty one the
            // content shows just the time line.
            address = TextUtils.isEmpty(address) ? "" : "\n地点：" + address;
            holder.warContent.setText("时间：" + War.formatDateAndTime(p.warDate, p.warTime) + address);
            UIManager.showWarStatus(holder.warStatus, p.warStatus, rs);
            // A new listener is set on every bind so that a recycled row acts on its current
            // Player, not the one it first showed.
            holder.warStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataService.commAcceptWar(context, p, handler);
                }
            });

        }

        return convertView;
    }

    /**
     * Holds the views of whichever layout the row was inflated with; the fields of the other
     * layout stay null.
     */
    private static class ViewHolder {
        ImageView head;
        RelativeLayout root;
        ImageView start;
        TextView name;
        TextView post;
        TextView height;
        TextView weight;
        TextView lackplayer;
        TextView warHostOrV;
        TextView warContent;
        TextView warStatus;

    }
}
