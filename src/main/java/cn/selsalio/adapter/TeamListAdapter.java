/*
 * Shows teams in a list, with each row giving the team's logo, name, winning, distance and home
 * field. When a team has wars, a strip shows the first war's date, host or visitor type and
 * status. Tapping the status passes the Team and the Handler from setHandler to
 * DataService.commAcceptWar. setList has to be called before the list is shown, because getCount
 * reads the list directly.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.War;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.UIManager;

import java.util.ArrayList;
import java.util.List;

public class TeamListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Team> list;
    private Resources rs;
    private Handler handler;

    public TeamListAdapter(Context context) {
        this.context = context;
        rs = context.getResources();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public ArrayList<Team> getList() {
        return list;
    }

    /**
     * The first call adopts the given list by reference, and later calls append to it. For
     * example, pages of 10 and then 10 give 20 rows, and the first caller's list grows with them.
     */
    public void setList(ArrayList<Team> list) {
        if (this.list == null) {
            this.list = list;
        } else {
            this.list.addAll(list);
        }
    }

    @Override
    public int getCount() {
        // list stays null until setList is called.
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
            convertView = View.inflate(context, R.layout.item_comm_team, null);
            holder.head = (ImageView) convertView.findViewById(R.id.comm_team_head_iv);
            holder.name = (TextView) convertView.findViewById(R.id.comm_team_name_tv);
            holder.winning = (TextView) convertView.findViewById(R.id.comm_team_winning_tv);
            holder.distance = (TextView) convertView.findViewById(R.id.comm_team_distance_tv);
            holder.homefield = (TextView) convertView.findViewById(R.id.comm_team_home_field_tv);
            holder.warLL = (LinearLayout) convertView.findViewById(R.id.comm_war_ll);
            holder.warTv = (TextView) convertView.findViewById(R.id.comm_war_tv);
            holder.warAcceptTv = (TextView) convertView.findViewById(R.id.comm_war_accept_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Team t = (Team) getItem(position);
        System.out.println("====" + t);
        ImageManager.getInstance().displayImage(t.teamLogo, holder.head, ImageManager.getTeamHeadOptions());
        holder.name.setText(t.teamName);

        holder.winning.setText(t.teamWinning);
        holder.distance.setText(t.teamDistance);
        holder.homefield.setText(t.teamHomeField);
        final List<War> wars = t.wars;
        // The strip is hidden explicitly because a recycled row may still show a previous team's
        // war.
        if (wars == null || wars.size() == 0) {
            holder.warLL.setVisibility(View.GONE);
        } else {
            // Only the first war of the team is shown, even if it has more.
            final War war = wars.get(0);
            // Dashes become dots, so a "yyyy-MM-dd" date reads "yyyy.MM.dd" before the host or
            // visitor word and "约战" are added.
            String date = war.getWarDate().replaceAll("-", ".");
            String type = (String) War.parseHostOrVisitor(rs, war.getWarSiteType());
            holder.warTv.setText(date + "求" + type + "约战");
            UIManager.showWarStatus(holder.warAcceptTv, war.getWarStatus(), rs);
            // The listener passes the Team, not the War, to commAcceptWar. It is rebound on each
            // bind so recycled rows act on their current team.
            holder.warAcceptTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataService.commAcceptWar(context, t, handler);
                }
            });
            holder.warLL.setVisibility(View.VISIBLE);

        }
        return convertView;
    }

    /**
     * Caches the views of item_comm_team so they are looked up once for each inflated row.
     */
    private static class ViewHolder {
        ImageView head;
        TextView name;

        TextView winning;
        TextView distance;
        TextView homefield;
        LinearLayout warLL;
        TextView warTv;
        TextView warAcceptTv;
    }
}
