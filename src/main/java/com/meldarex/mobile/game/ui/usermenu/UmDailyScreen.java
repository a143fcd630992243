/*
 * Builds one of two reward screens, chosen by the screen name: a row of daily login-reward cards
 * with a separate large card for day 7, or a list of daily tasks beside a summary panel. buildBody
 * creates empty containers and keeps them in fields, and onServer later clears and refills them
 * from each JSON message, so it depends on buildBody having run first. Claim and take buttons both
 * go through send and share the busy flag, which blocks repeat taps until a non-empty server
 * message arrives or 1500 ms pass.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONArray;
import org.json.JSONObject;

// Daily quests/rewards screen.
final class UmDailyScreen extends UmScreen {
    /**
     * busy is shared by the day claim button and every task take button. Which other fields get
     * set depends on quests: days mode fills days, bigCard, info and streak, while quests mode
     * fills tasks, taskReward, bonus and streak, so the rest stay null for that screen.
     */
    private boolean busy, quests; private LinearLayout days, tasks; private FrameLayout bigCard; private TextView info, streak, taskReward, bonus;
    @Override protected String title(){ return "um_quests".equals(name()) ? "Ежедневные задания" : "Ежедневные награды"; }
    /**
     * quests is fixed here by the same name check that title uses, and onServer branches on it for
     * every later message.
     */
    @Override protected View buildBody(){ quests = "um_quests".equals(name()); return quests ? buildQuests(activity) : buildDays(activity); }
    private View buildDays(Context ctx){
        LinearLayout root=new LinearLayout(ctx); root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row=new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL);
        days=new LinearLayout(ctx); days.setOrientation(LinearLayout.HORIZONTAL); row.addView(days,new LinearLayout.LayoutParams(0,-1,6f));
        // The day strip gets 6 of 7.7 weight units of the row width and the big card 1.7, roughly
        // 78% against 22% before the margin. With height 0 and weight 1, the row takes all
        // vertical space the footer leaves.
        bigCard=new FrameLayout(ctx); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1.7f); lp.leftMargin=k.px(8f); row.addView(bigCard,lp); root.addView(row,new LinearLayout.LayoutParams(-1,0,1f));
        // streak starts empty and gets its text only when onServer handles the first message.
        LinearLayout foot=new LinearLayout(ctx); foot.setOrientation(LinearLayout.HORIZONTAL); foot.setGravity(Gravity.CENTER_VERTICAL); streak=k.line("",8,0xffb6ff3c,k.black); foot.addView(streak,new LinearLayout.LayoutParams(-2,-2)); info=k.text("Награда растет до 7-го дня. Пропустили день - цикл начнется заново. 30 дней подряд - особый приз.",7,0x99ffffff,k.medium); LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(0,-2,1f); lp2.leftMargin=k.px(12f); foot.addView(info,lp2); LinearLayout.LayoutParams lp3=new LinearLayout.LayoutParams(-1,-2); lp3.topMargin=k.px(10f); root.addView(foot,lp3); return root;
    }
    /**
     * st picks the card state: 1 is claimable, with a bright thicker border and a button wired to
     * claim; 2 is already claimed, shown as a check label; any other value is locked, with dimmed
     * text, a dimmed icon and a lock. A small card shows the coin icon instead of the gift when
     * its reward text contains code point 8381. The drawable is mutated before tinting so the
     * color filter stays on this card and not on other users of the same resource. The 30-day line
     * appears only on the big card and only when b30 is non-empty.
     */
    private View dayCard(JSONObject d,boolean big,String b30){ Context ctx=activity; int st=d.optInt("st"); LinearLayout c=new LinearLayout(ctx); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER_HORIZONTAL); c.setPadding(k.px(6),k.px(8),k.px(6),k.px(8)); int edge=st==1?0xffb6ff3c:st==2?0x806be85a:0x1affffff; c.setBackground(k.box(big?0xe01e2416:0xe0161a13,edge,st==1?1.2f:.8f,5f)); TextView t=k.line(d.optInt("d")+" ДЕНЬ",big?11:9,st==0?0x99ffffff:0xffffffff,k.black); t.setGravity(Gravity.CENTER); c.addView(t,new LinearLayout.LayoutParams(-1,-2)); if(big){TextView s=k.line("СУПЕРПРИЗ",8,0xffb6ff3c,k.black); s.setGravity(Gravity.CENTER); c.addView(s,new LinearLayout.LayoutParams(-1,-2));} boolean rubles=d.optString("r").indexOf(8381)>=0&&!big; FrameLayout icon=new FrameLayout(ctx); ImageView g=new ImageView(ctx); int iconSize=k.px(big?52f:34f); Drawable dr=ctx.getResources().getDrawable(rubles?R.drawable.mz_ic_coin:R.drawable.mz_ic_gift,null).mutate(); dr.setColorFilter(st==0?0x59ffffff:rubles?0xffffd554:0xffb6ff3c,PorterDuff.Mode.SRC_IN); g.setImageDrawable(dr); g.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.addView(g,new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.CENTER)); LinearLayout.LayoutParams iconLp=new LinearLayout.LayoutParams(-1,0,1f); iconLp.topMargin=k.px(6); iconLp.bottomMargin=k.px(6); c.addView(icon,iconLp); TextView r=k.text(d.optString("r"),big?8.5f:7.5f,0xffffffff,k.bold); r.setGravity(Gravity.CENTER); r.setMaxLines(3); c.addView(r,new LinearLayout.LayoutParams(-1,-2)); if(big&&!b30.isEmpty()){TextView b=k.text("30 дней подряд: "+b30+" и редкий скин",6.5f,0x99ffffff,k.medium); b.setGravity(Gravity.CENTER); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=k.px(3); c.addView(b,lp);} View act; if(st==1){TextView b=k.button("Получить",true); act=b; b.setPadding(k.px(3),0,k.px(3),0); UmKit.fitWidth(b); MzUi.click(b,this::claim);} else if(st==2){TextView b=k.line("✓ ПОЛУЧЕНО",7,0xff6be85a,k.black); act=b; b.setGravity(Gravity.CENTER);} else {FrameLayout lk=new FrameLayout(ctx); ImageView im=new ImageView(ctx); im.setImageResource(R.drawable.mz_ic_lock); im.setColorFilter(0x66ffffff,PorterDuff.Mode.SRC_IN); lk.addView(im,new FrameLayout.LayoutParams(k.px(10),k.px(10),Gravity.CENTER)); act=lk;} LinearLayout.LayoutParams al=new LinearLayout.LayoutParams(-1,k.px(20)); al.topMargin=k.px(6); c.addView(act,al); return c; }
    /**
     * Sets busy before sending so a second tap is dropped; the delayed reset frees the button if
     * no reply clears busy first.
     */
    private void claim(){ if(busy)return; busy=true; send("claim",""); ui.postDelayed(()->busy=false,1500); }
    /**
     * The summary panel gets 32% of the width and the scrolling task list 68%. The three stat
     * values show "-" until onServer replaces them.
     */
    private View buildQuests(Context ctx){ LinearLayout root=new LinearLayout(ctx); root.setOrientation(LinearLayout.HORIZONTAL); LinearLayout left=new LinearLayout(ctx); left.setOrientation(LinearLayout.VERTICAL); left.setPadding(k.px(12),k.px(12),k.px(12),k.px(12)); left.setBackground(k.box(0xe0161a13,0x66b6ff3c,1,5)); left.addView(k.text("ЗАДАНИЯ ДНЯ",11,0xffffffff,k.black),new LinearLayout.LayoutParams(-1,-2)); TextView h=k.text("Три задания в сутки, обновляются в полночь по Москве. За каждое - деньги и опыт.",7,0x99ffffff,k.medium); LinearLayout.LayoutParams h2=new LinearLayout.LayoutParams(-1,-2); h2.topMargin=k.px(4); left.addView(h,h2); taskReward=stat(left,"НАГРАДА ЗА ЗАДАНИЕ"); bonus=stat(left,"ЗА ВСЕ ТРИ - ПРИБАВКА"); streak=stat(left,"ДНЕЙ ВХОДА ПОДРЯД"); root.addView(left,new LinearLayout.LayoutParams(0,-1,.32f)); ScrollView sc=new ScrollView(ctx); sc.setVerticalScrollBarEnabled(false); tasks=new LinearLayout(ctx); tasks.setOrientation(LinearLayout.VERTICAL); sc.addView(tasks,new FrameLayout.LayoutParams(-1,-2)); LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(0,-1,.68f); sl.leftMargin=k.px(10); root.addView(sc,sl); return root; }
    /**
     * Returns only the value line, not the box, so callers can update the number later while the
     * label stays fixed.
     */
    private TextView stat(LinearLayout p,String label){ LinearLayout b=new LinearLayout(activity); b.setOrientation(LinearLayout.VERTICAL); b.setPadding(k.px(8),k.px(5),k.px(8),k.px(5)); b.setBackground(k.box(0x14ffffff,0,0,4)); b.addView(k.line(label,6.5f,0x66ffffff,k.bold),new LinearLayout.LayoutParams(-1,-2)); TextView v=k.line("-",10,0xffb6ff3c,k.black); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=k.px(2); b.addView(v,lp); LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(-1,-2); pl.topMargin=k.px(8); p.addView(b,pl); return v; }
    /**
     * n is held at least 1 so the division never divides by zero. The bar splits its width by
     * weights frac and 1 - frac: p=3, n=5 gives 0.6 filled and 0.4 empty, and p=7, n=5 is capped
     * at a full bar with "5 / 5" shown. reward and xp come from the message and are the same for
     * every task. Only st==1 adds the button, which sends "take" with this task's id under the
     * same busy guard as claim.
     */
    private View task(JSONObject t,String reward,int xp){ Activity ctx=activity; int st=t.optInt("st"),p=t.optInt("p"),n=Math.max(1,t.optInt("n")); LinearLayout row=new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(k.px(10),k.px(8),k.px(10),k.px(8)); row.setBackground(k.box(0xe0161a13,st==1?0xffb6ff3c:0x1affffff,st==1?1.2f:.8f,5)); LinearLayout info=new LinearLayout(ctx); info.setOrientation(LinearLayout.VERTICAL); info.addView(k.line(t.optString("t"),8.5f,0xffffffff,k.black),new LinearLayout.LayoutParams(-1,-2)); TextView left=k.line(st==0?"Не выполнено":st==1?"Выполнено - заберите награду":"Награда получена",6.5f,st==0?0x66ffffff:st==1?0xffb6ff3c:0xff6be85a,k.bold); LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(-1,-2); ll.topMargin=k.px(2); info.addView(left,ll); LinearLayout bar=new LinearLayout(ctx); bar.setBackground(UmKit.round(0x26ffffff,k.sdp*3f)); View fill=new View(ctx); fill.setBackground(UmKit.round(st==0?0xff6be85a:0xffb6ff3c,k.sdp*3f)); float frac=Math.min(1f,p/(float)n); bar.addView(fill,new LinearLayout.LayoutParams(0,-1,frac)); bar.addView(new View(ctx),new LinearLayout.LayoutParams(0,-1,1f-frac)); LinearLayout.LayoutParams barLp=new LinearLayout.LayoutParams(-1,k.px(4)); barLp.topMargin=k.px(5); info.addView(bar,barLp); TextView pr=k.line(Math.min(p,n)+" / "+n,6.5f,0x99ffffff,k.medium); LinearLayout.LayoutParams prLp=new LinearLayout.LayoutParams(-1,-2); prLp.topMargin=k.px(2); info.addView(pr,prLp); row.addView(info,new LinearLayout.LayoutParams(0,-2,1f)); LinearLayout rew=new LinearLayout(ctx); rew.setOrientation(LinearLayout.VERTICAL); rew.setGravity(Gravity.END); rew.addView(k.line(reward,8,0xff6be85a,k.black),new LinearLayout.LayoutParams(-2,-2)); rew.addView(k.line("+"+xp+" опыта",6.5f,0x99ffffff,k.bold),new LinearLayout.LayoutParams(-2,-2)); LinearLayout.LayoutParams rewLp=new LinearLayout.LayoutParams(-2,-2); rewLp.leftMargin=k.px(10); row.addView(rew,rewLp); if(st==1){TextView b=k.button("Забрать",true); LinearLayout.LayoutParams bLp=new LinearLayout.LayoutParams(k.px(60),k.px(22)); bLp.leftMargin=k.px(10); row.addView(b,bLp); String id=t.optString("id"); MzUi.click(b,()->{if(busy)return; busy=true; send("take",id); ui.postDelayed(()->busy=false,1500);});} return row; }
    /**
     * An empty message returns before busy is cleared. The shown streak drops by one when done is
     * zero or less: streak 4 with done 0 reads 3, with done 1 reads 4, and a missing streak
     * defaults to 1 and so reads 0. Each message rebuilds all cards. In days mode a day numbered 7
     * goes into the big card, and the other days share the strip equally, with a left margin on
     * every card after the first. Null entries in either array are skipped. In task mode the top
     * margin depends on the array index, so a null first entry still leaves a margin on the next
     * task.
     */
    @Override protected void onServer(JSONObject msg,boolean ack){ if(msg.length()==0)return; busy=false; int st=msg.optInt("streak",1); if(!quests){ JSONArray ds=msg.optJSONArray("days"); days.removeAllViews(); bigCard.removeAllViews(); for(int i=0;ds!=null&&i<ds.length();i++){JSONObject d=ds.optJSONObject(i); if(d==null)continue; if(d.optInt("d")==7) bigCard.addView(dayCard(d,true,msg.optString("big30")),new FrameLayout.LayoutParams(-1,-1)); else{LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1f); if(days.getChildCount()>0)lp.leftMargin=k.px(8); days.addView(dayCard(d,false,""),lp);}} int done=msg.optInt("done"); streak.setText("СЕРИЯ: "+(done<=0?Math.max(0,st-1):st)+" ДН."); return; } taskReward.setText(msg.optString("task")+" + "+msg.optInt("xp")+" опыта"); bonus.setText("+"+msg.optString("bonus")); int done=msg.optInt("done"); streak.setText(String.valueOf(done<=0?Math.max(0,st-1):st)); tasks.removeAllViews(); JSONArray ts=msg.optJSONArray("tasks"); for(int i=0;ts!=null&&i<ts.length();i++){JSONObject t=ts.optJSONObject(i); if(t==null)continue; LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); if(i>0)lp.topMargin=k.px(8); tasks.addView(task(t,msg.optString("task"),msg.optInt("xp")),lp);} }
}
