/*
 * Lists wars in one of two modes, fixed when the adapter is built. If the context is a
 * WarManageActivity and a user is returned, myTeam becomes that user's team, and every row shows
 * it with a read-only status. Otherwise each row shows the war's own team and distance, UIManager
 * draws the status, and a tap on it sends the War and the Handler from setHandler to
 * DataService.commAcceptWar. setList has to be called before display.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.WarManageActivity;

import java.util.List;

/**
 * @comment 发现列表的adapter
 */
public class WarAdapter extends BaseAdapter {
    private Context context;
    private List<War> list;
    private Resources rs;
    /**
     * When this is non-null the adapter is in team mode; when it is null, rows follow the
     * discovery behaviour.
     */
    private Team myTeam;
    private Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public WarAdapter(Context context) {
        this.context = context;
        rs = context.getResources();
        // Only a WarManageActivity context switches to team mode. A null user, or a user without a
        // team, leaves myTeam null and the adapter in discovery mode.
        if (context instanceof WarManageActivity) {
            App app = (App) context.getApplicationContext();
            User user = app.getUserOrBlank();
            if (user != null) {
                myTeam = user.team;
            }

        }
    }

    public List<War> getList() {
        return list;
    }

    /**
     * After the first call, new items are put at the front. For example, 5 existing wars plus 3
     * new ones give 8 rows, with the new ones at positions 0 to 2.
     */
    public void setList(List<War> list) {
        if (this.list == null) {
            this.list = list;
        } else {
            this.list.addAll(0, list);
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_discover, null);
            holder.type = (TextView) convertView.findViewById(R.id.item_discover_type_tv);
            holder.distance = (TextView) convertView.findViewById(R.id.item_discover_distance_tv);
            holder.head = (ImageView) convertView.findViewById(R.id.item_discover_head_iv);
            holder.name = (TextView) convertView.findViewById(R.id.item_discover_team_name_iv);
            holder.content = (TextView) convertView.findViewById(R.id.item_discover_content_tv);
            holder.status = (TextView) convertView.findViewById(R.id.item_discover_status_bt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final War war = (War) getItem(position);
        System.out.println("==" + war.toString());
        // The content text is built in order: the time line, then the address line for host wars
        // only, then the team's winning text.
        StringBuffer content = new StringBuffer();
        content.append("时间：" + War.formatDateAndTime(war.getWarDate(), war.getWarTime()) + "\n");
        int type = war.getWarSiteType();
        switch (type) {
            case War.HOST:
                holder.type.setText(R.string.host_war);
                content.append("地点：" + war.getWarAddress() + "\n");
                break;
            case War.VISITOR:
                holder.type.setText(R.string.visitor_war);
                break;

        }
        Team t = null;
// 如果myTeam不为空，证明是我的队员，更改操作。
        if (myTeam != null) {
            t = myTeam;
        } else {
            t = war.getTeam();
        }
        // Without a team, the row falls back to the default logo and blank texts so it does not
        // keep a recycled row's values.
        if (t != null) {
            ImageManager.getInstance().displayImage(t.teamLogo, holder.head, ImageManager.getTeamHeadOptions());
            holder.name.setText(t.teamName);
            content.append(t.teamWinning);
            // Distance is shown only in discovery mode and cleared in team mode.
            if (myTeam == null) {

                holder.distance.setText(t.teamDistance);
            } else {
                holder.distance.setText("");
            }
        } else {
            holder.head.setImageResource(R.drawable.default_team_head);
            holder.name.setText("");
            holder.distance.setText("");
        }
        holder.content.setText(content);
        int status = war.getWarStatus();
        if (myTeam == null) {
            // 只在 发现 里显示 状态
            UIManager.showWarStatus(holder.status, status, rs);
        } else {
            // In team mode the status becomes plain coloured text with no background and no click.
            // Only the waiting, success and cancelled statuses set a text.
            holder.status.setBackgroundDrawable(null);
            holder.status.setEnabled(false);
            holder.status.setClickable(false);
            switch (status) {
                case War.WAR_STATUS_WAITING:// 待处理的邀请
                    holder.status.setTextColor(rs.getColor(R.color.common));
                    holder.status.setText(R.string.war_wait);
                    break;
                case War.WAR_STATUS_SUCCESS:// 完成
                    holder.status.setTextColor(rs.getColor(R.color.blue));
                    holder.status.setText(R.string.war_success);
                    break;
                case War.WAR_STATUS_CANCLE:// 作废
                    holder.status.setTextColor(rs.getColor(R.color.common));
                    holder.status.setText(R.string.war_cancle);
                    break;
            }
        }
        // The listener is attached in both modes, but onClick does something only in discovery
        // mode. In team mode the status view is disabled as well.
        holder.status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myTeam == null)// 不是球队员才做 接受约战
                    DataService.commAcceptWar(context, war, handler);
            }
        });
        return convertView;
    }

    /**
     * Caches the views of item_discover so they are looked up once for each inflated row.
     */
    private static class ViewHolder {
        ImageView head;
        TextView type;
        TextView name;
        TextView content;
        TextView status;
        TextView distance;
    }
}
