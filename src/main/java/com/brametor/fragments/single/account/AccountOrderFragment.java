/*
 * Loads the channels and packages a user can order, lets the user tick items on and off to queue
 * additions and removals, and submits those changes to the server. A background task reads the
 * local channel ids, the offered channels, the offered and owned packages and the credit card
 * state, then fills the list. Clicks on the list update four pending-order maps keyed by item id,
 * and those maps are rebuilt empty on every reload. The order button builds comma-joined id
 * strings from the maps and asks the server for a review before sending the removal and add calls.
 * Network reads run on worker threads, and their results go back to the UI thread through
 * runOnUiThread.
 */
package com.brametor.fragments.single.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.adapter.OrderListAdapter;
import com.brametor.business.JsonClient;
import com.brametor.business.JsonClient.ApiMethod;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.domain.OrderItem;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountOrderFragment extends Fragment {

	/**
	 * Channel ids from the local channel database, refreshed at the start of each list load; they
	 * decide which channels start out as bought and checked.
	 */
	private List<Integer> existingChannelsIDs;
	private OrderListAdapter adapter;
	private Button proceedWithOrder;
	
	/**
	 * The four maps hold pending changes, keyed by channel or package id: channels or packages to
	 * add, and owned channels or packages to remove; they are null until the first list is
	 * populated.
	 */
	private Map<Integer, OrderItem> channelItemsForOrderAdd;
	private Map<Integer, OrderItem> packageItemsForOrderAdd;
	private Map<Integer, OrderItem> channelItemsForOrderDel;
	private Map<Integer, OrderItem> packageItemsForOrderDel;
	private ListView channelsList;
	JsonClient client;
	private ProgressDialog progressDialog;
	private Button emailMyChannels;
	/**
	 * Set by getCreditCard on each load; it is empty when the card check reports success or gets
	 * no response, and otherwise holds the message shown instead of placing an order.
	 */
	private String haveCC;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_single_account_order, container,
				false);

		init(v);
		setListeners();
		// The dialog is only created here, and is dismissed in onPostExecute once a non-empty list
		// arrives.
		progressDialog = new ProgressDialog(getActivity());
		// Starts the load that fills the list and the pending-order maps; clicks before it
		// finishes find a null adapter and maps.
		getOrderListData();
		
		return v;
	}
	
	private void init(View v) {
		channelsList = (ListView) v.findViewById(R.id.channelsOrderList);
		proceedWithOrder = (Button) v.findViewById(R.id.proceed_with_order_btn);
		emailMyChannels = (Button) v.findViewById(R.id.email_my_channels_btn);
		client = new JsonClient();
	}
	
	private void setListeners() {
		channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows are OrderItem objects from the adapter, so toggling one changes the shared
				// item that the adapter draws.
				OrderItem oi = (OrderItem) channelsList.getItemAtPosition(position);
				processOrderItemClick(oi);
			}
		});
		
		channelsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				OrderItem oi = (OrderItem) channelsList.getItemAtPosition(position);
				// Returning true consumes the long press, so a normal click is not also delivered.
				showInfoDialog(oi);
				return true;
			}
		});
		
		proceedWithOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrderDialog();
			}
		});
		
		emailMyChannels.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailMyChannels();
			}
		});
	}
	
	private void getOrderListData() {
		// Runs on the thread pool, so a refresh started after an order does not wait behind other
		// AsyncTasks on the serial executor.
		new OrderListBackgroundTasks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Returns an empty string when the card call reports success 1 or returns null, returns the
	 * server's "response" text when success is anything else, and returns a fixed message when the
	 * reply cannot be parsed.
	 */
	private String getCreditCard() {
		String result = "";

		// Replaces the shared client field, which getChannelsData and getPackagesData also use.
		client = new JsonClient();
		JSONArray ccResponse = client.read(ApiMethod.user_cc);
		if (ccResponse != null) {
			try {
				JSONObject ccObj = ccResponse.getJSONObject(0);
				if(ccObj.getInt("success") == 1){
					result = "";
				}else{
					result = ccObj.getString("response");
				}
			} catch (Exception e) {
				result = "No Credit Card is under your account";
			}
		}
		return result;
	}
	
	/**
	 * Builds type 1 items from the offered channels; existingChannelsIDs must be set first because
	 * it is read for every item.
	 */
	private List<OrderItem> getChannelsData() {
		List<OrderItem> resultList = new ArrayList<OrderItem>();
		
		JSONArray ispChannelsResponse = client.read(ApiMethod.isp_channel);
		Helper.log("ispChannelsResponse: " + ispChannelsResponse);
		if (ispChannelsResponse != null) {
			for (int i = 0; i < ispChannelsResponse.length(); i++) {
				try {
					JSONObject ccObj = ispChannelsResponse.getJSONObject(i);

					OrderItem oi = new OrderItem();
					oi.setId(ccObj.getInt("channel_id"));
					// type 1: channel
					oi.setType(1);
					// A missing or non-numeric number or price falls back to 0, while a missing
					// name, description, image or quality throws and drops the whole channel
					// through the outer catch.
					int number = 0;
					try {
						number = ccObj.getInt("number");
					} catch (Exception e) {
						// ignore this exception
					}
					oi.setNumber(number);
					oi.setName(ccObj.getString("name").trim());
					oi.setDescription(ccObj.getString("description").trim());
					oi.setImage(ccObj.getString("b_image"));
					
					double price = 0.00;
					try {
						price = ccObj.getDouble("price");
					} catch (Exception e) {
						// ignore this exception
					}
					oi.setPrice(price);
					oi.setQuality(ccObj.getString("quality").trim());
					oi.setAlreadyBought(false);
					// A channel the user already has starts checked and bought, so a click on it
					// queues a removal instead of an add.
					if (existingChannelsIDs.contains(oi.getId())) {
						oi.setAlreadyBought(true);
						oi.setChecked(true);
					} else {
						oi.setChecked(false);
					}
					
					resultList.add(oi);
				} catch (Exception e) {
					Helper.log("getIspChannel error: " + e);
				}
			}
		}
		
		return resultList;
	}
	
	/**
	 * Makes two reads: first the user's own packages, to learn which package ids are owned, then
	 * the offered packages, which become type 3 items.
	 */
	private List<OrderItem> getPackagesData() {
		List<Integer> userExistingPackageIDs = new ArrayList<Integer>();
		JSONArray userPackagesResponse = client.read(ApiMethod.pkg_live);
		Helper.log("userPackagesResponse: " + userPackagesResponse);
		if (userPackagesResponse != null) {
			for (int i = 0; i < userPackagesResponse.length(); i++) {
				try {
					JSONObject obj = userPackagesResponse.getJSONObject(i);
					// An entry without a usable pkg_id is skipped, so that package shows as not
					// bought.
					userExistingPackageIDs.add(obj.getInt("pkg_id"));
				} catch (Exception e) {
					// ignore this exception
				}
			}
		}
		
		// add available packages
		List<OrderItem> packages = new ArrayList<OrderItem>();
		JSONArray ispPackagesResponse = client.read(ApiMethod.isp_pkg_live);
		Helper.log("ispPackagesResponse: " + ispPackagesResponse);
		if (ispPackagesResponse != null) {
			for (int i = 0; i < ispPackagesResponse.length(); i++) {
				try {
					JSONObject ccObj = ispPackagesResponse.getJSONObject(i);

					OrderItem oi = new OrderItem();
					oi.setId(ccObj.getInt("pkg_id"));
					// type 3: package
					oi.setType(3);
					oi.setName(ccObj.getString("name").trim());
					oi.setDescription(ccObj.getString("description").trim());
					// Unlike channels, price has no fallback here, so a package without a numeric
					// price is dropped and logged.
					oi.setPrice(ccObj.getDouble("price"));
					oi.setAlreadyBought(false);
					if (userExistingPackageIDs.contains(oi.getId())) {
						oi.setAlreadyBought(true);
						oi.setChecked(true);
					} else {
						oi.setChecked(false);
					}
					
					packages.add(oi);
				} catch (Exception e) {
					Helper.log("getIspPackage error: " + e);
				}
			}
		}
		
		return packages;
	}
	
	/**
	 * Returns null when the read gives no response, otherwise a fresh list built while walking the
	 * reply.
	 */
	private List<OrderItem> getChannelsForPackage(int pkgId) {
		List<OrderItem> resultList = null;
		
		Bundle params = new Bundle();
		params.putString("pkg_id", String.valueOf(pkgId));
		JSONArray ispPackageChannelsResponse = client.read(ApiMethod.pkg_live_channel, params);
		Helper.log("ispPackageChannelsResponse: " + ispPackageChannelsResponse);
		if (ispPackageChannelsResponse != null) {
			resultList = new ArrayList<OrderItem>();
			for (int i = 0; i < ispPackageChannelsResponse.length(); i++) {
				try {
					JSONObject ccObj = ispPackageChannelsResponse.getJSONObject(i);
					
					OrderItem oi = new OrderItem();
					oi.setName(ccObj.getString("name"));
					oi.setImage(ccObj.getString("b_image"));
					oi.setQuality(ccObj.getString("quality").trim());
				} catch (Exception e) {
					Helper.log("getIspChannelForPackage error: " + e);
				}
			}
		}
		
		return resultList;
	}
	
	/**
	 * Replaces the adapter and discards every pending selection, so after any reload the maps hold
	 * nothing and each item's checked state comes straight from the server data.
	 */
	private void populateOrderList(List<OrderItem> orders) {
		adapter = new OrderListAdapter(getActivity(), orders);
		channelsList.setAdapter(adapter);
		
		if(channelItemsForOrderAdd != null){
			channelItemsForOrderAdd.clear();
			channelItemsForOrderAdd  = null;
		}
		if(channelItemsForOrderDel != null){
			channelItemsForOrderDel.clear();
			channelItemsForOrderDel  = null;
		}
		if(packageItemsForOrderAdd != null){
			packageItemsForOrderAdd.clear();
			packageItemsForOrderAdd  = null;
		}
		if(packageItemsForOrderDel != null){
			packageItemsForOrderDel.clear();
			packageItemsForOrderDel  = null;
		}
		
		channelItemsForOrderAdd = new HashMap<Integer, OrderItem>();
		channelItemsForOrderDel = new HashMap<Integer, OrderItem>();
		packageItemsForOrderAdd = new HashMap<Integer, OrderItem>();
		packageItemsForOrderDel = new HashMap<Integer, OrderItem>();
	}
	
	/**
	 * Toggles one row in four cases. For an owned item, unchecking queues a removal and rechecking
	 * cancels it. For a new item, checking queues an add and unchecking cancels it. For example,
	 * clicking an owned checked channel with id 7 puts 7 into channelItemsForOrderDel and clears
	 * its tick.
	 */
	private void processOrderItemClick(OrderItem oi) {
		if (oi.isAlreadyBought()) {
			// order del
			if (oi.isChecked()) {
				addToOrderDelItems(oi);
				oi.setChecked(false);
			} else {
				removeFromOrderDelItems(oi);
				oi.setChecked(true);
			}
		} else {
			// order add
			if (oi.isChecked()) {
				removeFromOrderAddItems(oi);
				oi.setChecked(false);
			} else {
				addToOrderAddItems(oi);
				oi.setChecked(true);
			}
		}
		
		// The item was changed in place, so the adapter only needs to redraw.
		adapter.notifyDataSetChanged();
	}
	
	private void showOrderDialog() {
		// show order/remove from order summary: 
		if(channelItemsForOrderAdd == null || (channelItemsForOrderAdd.isEmpty() && channelItemsForOrderDel.isEmpty() && packageItemsForOrderAdd.isEmpty() && packageItemsForOrderDel.isEmpty())) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), getString(R.string.no_changes_made), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		
		String ch = null;
		String pkgCh = null;
		String vod = null;
		String pkgVod = null;
		String ch_remove = null;
		String pkgCh_remove = null;
		String vod_remove = null;
		String pkgVod_remove = null;
		// Tax rates are read as percentages and stay 0 when nothing is being added, so a
		// removal-only order carries zero amount and tax.
		double gstRate = 0.00;
		double pstRate = 0.00;
		double amountS = 0;
		//delete channel order add to review
		for (Map.Entry<Integer, OrderItem> entry : channelItemsForOrderDel.entrySet()) {
			Helper.log("channelItemsForOrderDel: " + entry.getKey() + " : " + entry.getValue());
			if(ch_remove==null)
				ch_remove = ""+entry.getValue().getId();
			else
				ch_remove = ch_remove+","+entry.getValue().getId();
		}
		// add channel order add to review
		for (Map.Entry<Integer, OrderItem> entry : channelItemsForOrderAdd.entrySet()) {
			Helper.log("channelItemsForOrderAdd: " + entry.getKey() + " : " + entry.getValue());
			// Only added items count toward the subtotal; removed items lower nothing.
			amountS = amountS + entry.getValue().getPrice();
			if(ch==null)
				ch = ""+entry.getValue().getId();
			else
				ch = ch+","+entry.getValue().getId();
		}
		for (Map.Entry<Integer, OrderItem> entry : packageItemsForOrderDel.entrySet()) {
			Helper.log("packageItemsForOrderDel: " + entry.getKey() + " : " + entry.getValue());
			if(pkgCh_remove==null)
				pkgCh_remove = ""+entry.getValue().getId();
			else
				pkgCh_remove = pkgCh_remove+","+entry.getValue().getId();
		}
		for (Map.Entry<Integer, OrderItem> entry : packageItemsForOrderAdd.entrySet()) {
			Helper.log("packageItemsForOrderAdd: " + entry.getKey() + " : " + entry.getValue());
			amountS= amountS + entry.getValue().getPrice();
			if(pkgCh==null)
				pkgCh = ""+entry.getValue().getId();
			else
				pkgCh = pkgCh+","+entry.getValue().getId();
		}
		
		double pst = 0.00;
		double gst = 0.00;
		if (amountS > 0){
			pstRate =AppGlobal.businessController.taxPst;
			gstRate =AppGlobal.businessController.taxGst ;
			// Worked example: adds priced 12.00 and 8.00 give amountS 20.00; with taxGst 5 and
			// taxPst 7 this yields gst 1.00, pst 1.40, taxS 2.40 and totalAmount 22.40.
			gst = (gstRate*amountS)/100;
			pst = (pstRate*amountS)/100;
		}
		double taxS = pst + gst;
		
		// totalAmount is only logged; the server receives amountS and taxS separately.
		double totalAmount = amountS + pst + gst;
		
		Helper.log("channelItemsForOrderAdd subtotal: " + amountS);
		Helper.log("channelItemsForOrderAdd pst: " + pst + " " + formatDouble(pst));
		Helper.log("channelItemsForOrderAdd gst: " + gst + " " + formatDouble(gst));
		Helper.log("channelItemsForOrderAdd total: " + totalAmount);
		// Null strings become empty so the later trim calls and Bundle parameters never see null;
		// vod values are never set and are always empty here.
		ch = ch == null ? "" : ch;
		pkgCh = pkgCh == null ? "" : pkgCh;
		vod = vod == null ? "" : vod;
		pkgVod = pkgVod == null ? "" : pkgVod;
		ch_remove = ch_remove == null ? "" : ch_remove;
		pkgCh_remove = pkgCh_remove == null ? "" : pkgCh_remove;
		vod_remove = vod_remove == null ? "" : vod_remove;
		pkgVod_remove = pkgVod_remove == null ? "" : pkgVod_remove;
		
		
		updateOrderSummary(ch, pkgCh, vod, pkgVod, ch_remove, pkgCh_remove, vod_remove, pkgVod_remove,taxS, amountS);
	}
	
	/**
	 * Asks the server for a review of the pending adds on a worker thread, then shows the returned
	 * summary with a button that sends the real removal and add requests.
	 */
	private void updateOrderSummary(final String ch, final String pkgCh,final String vod, final String pkgVod,final String ch_remove, final String pkgCh_remove,final String vod_remove, final String pkgVod_remove, final double tax,final double amount) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JsonClient client = new JsonClient();
				
				Helper.log("test123 "+ch+" "+pkgCh+" "+ch_remove +" "+pkgCh_remove );
				Bundle params = new Bundle();
				// Only the add lists go to order_review; the removal lists are carried in the
				// closure for the confirm button.
				params.putString("ch", ch);
				params.putString("pkg_ch", pkgCh);
				params.putString("vod", "");
				params.putString("pkg_vod", "");
				params.putString("username", AppGlobal.businessController.lastLoginUserId);
				
				JSONArray orderSummaryResponse = client.read(ApiMethod.order_review, params);
				try {
					// A null response throws here and is handled by the catch, which shows the
					// order error toast.
					final JSONObject obj = orderSummaryResponse.getJSONObject(0);
					Helper.log("order review summary response: " + obj);
					if(obj.getInt("success") == 1){
						Helper.log("order review summary response: success");
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String summary = "";
								try {
									// The reply field is read as "summery"; when it is missing the
									// dialog shows an empty message.
									summary = obj.getString("summery");
								} catch (Exception e1) {}
								
								LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
								View rootView = layoutInflater.inflate(R.layout.dialog_order_summary, null);
								
								new Builder(getActivity()).setView(rootView).setCancelable(false)
										.setTitle(getString(R.string.order_summary))
										.setMessage(summary.replace("<br>", "\n\r"))
										.setPositiveButton(getString(R.string.order_selected_items), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The removal request is sent before the add
												// request, and each runs on its own thread, so their
												// replies may come back in either order.
												dialog.cancel();
												try{
													if(ch_remove.trim() != "" || pkgCh_remove.trim() != ""){
														orderItemsRemove(ch_remove, pkgCh_remove, "","");
													}
													if(ch.trim() != "" || pkgCh.trim() != ""){
														orderItemsAdd(ch, pkgCh,  "","",amount,tax);
													}
												}catch (Exception e) {
													Helper.log("order add/del "+e.toString());
													Toast.makeText(getContext(), getString(R.string.error_order), Toast.LENGTH_LONG).show();
												}
											}
										})
										.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}).show();
							}
						});
					} else {
						// A non-success reply must carry "reason"; without it the exception path
						// shows the error toast instead of a dialog.
						final String reason = obj.getString("reason");
						Helper.log("order summary response: success");
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new Builder(getActivity()).setCancelable(false)
										.setTitle(getString(R.string.order_summary))
										.setMessage(reason)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}).show();
							}
						});
					}
				} catch (Exception e) {
					showErrorOrderToast();
					
				}
			}
		}).start();
	}
	
	/**
	 * Type codes: 1 is a channel and 3 is a package, and type 2 falls through with no change. The
	 * id check keeps each item in a map once, and a package triggers the channel marking only when
	 * it is newly inserted.
	 */
	private void addToOrderAddItems(OrderItem oi) {
		if (oi.getType() == 1) {
			if (!channelItemsForOrderAdd.containsKey(oi.getId())) {
				channelItemsForOrderAdd.put(oi.getId(), oi);
			}
		} else if (oi.getType() == 2) {
			// type 2 is not handled
		} else if (oi.getType() == 3) {
			if (!packageItemsForOrderAdd.containsKey(oi.getId())) {
				packageItemsForOrderAdd.put(oi.getId(), oi);
				// mark/unmark channels in this package
				mark_unmark(oi, true);
			}
		}
	}

	/**
	 * Removing a package from the add list also resets its channels through mark_unmark, but only
	 * if the package was actually queued.
	 */
	private void removeFromOrderAddItems(OrderItem oi) {
		if (oi.getType() == 1) {
			if (channelItemsForOrderAdd.containsKey(oi.getId())) {
				channelItemsForOrderAdd.remove(oi.getId());
			}
		} else if (oi.getType() == 2) {
			// type 2 is not handled
		} else if (oi.getType() == 3) {
			if (packageItemsForOrderAdd.containsKey(oi.getId())) {
				packageItemsForOrderAdd.remove(oi.getId());
				// mark/unmark channels in this package
				mark_unmark(oi, false);
			}
		}
	}
	
	/**
	 * Queuing an owned package for removal does not touch its channels, unlike adding one.
	 */
	private void addToOrderDelItems(OrderItem oi) {
		if (oi.getType() == 1) {
			if (!channelItemsForOrderDel.containsKey(oi.getId())) {
				channelItemsForOrderDel.put(oi.getId(), oi);
			}
		} else if (oi.getType() == 2) {
			// type 2 is not handled
		} else if (oi.getType() == 3) {
			if (!packageItemsForOrderDel.containsKey(oi.getId())) {
				packageItemsForOrderDel.put(oi.getId(), oi);
			}
		}
	}

	private void removeFromOrderDelItems(OrderItem oi) {
		if (oi.getType() == 1) {
			if (channelItemsForOrderDel.containsKey(oi.getId())) {
				channelItemsForOrderDel.remove(oi.getId());
			}
		} else if (oi.getType() == 2) {
			// type 2 is not handled
		} else if (oi.getType() == 3) {
			if (packageItemsForOrderDel.containsKey(oi.getId())) {
				packageItemsForOrderDel.remove(oi.getId());
			}
		}
	}
	
	/**
	 * Sends the add request on a worker thread. Only non-empty id lists are sent, and amount, tax
	 * and username go only when at least one list is present.
	 */
	private void orderItemsAdd(final String ch, final String pkgCh, final String vod, final String pkgVod,final double amount,final double tax) {
		if(haveCC != ""){
			Toast.makeText(getActivity(), haveCC, Toast.LENGTH_LONG).show();
		}
		
		else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					JsonClient client = new JsonClient();
					Bundle params = new Bundle();
					boolean addOrder =false;
					if (ch != null && !ch.isEmpty()) {
						params.putString("ch", ch);
						addOrder = true;
					}
					if (pkgCh != null && !pkgCh.isEmpty()) {
						params.putString("pkg_ch", pkgCh);
						addOrder = true;
					}
					params.putString("vod", "");
					params.putString("pkg_vod", "");
					
					if(addOrder){
						params.putDouble("amount", amount);
						params.putDouble("tax", tax);
						params.putString("username", AppGlobal.businessController.lastLoginUserId);
					}
					
					// The parameters are sent even when neither list is present; in that case only
					// the empty vod fields are included.
					JSONArray orderResponse = client.read(ApiMethod.order_add, params);
					try {
						final JSONObject obj = orderResponse.getJSONObject(0);
						Helper.log("order add response: " + obj);
						if(obj.getInt("success") == 1){
							Helper.log("order add response: success");
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String alert = "";
									try {
										alert = obj.getString("alert");
									} catch (Exception e1) {}
									
									new Builder(getActivity()).setCancelable(false)
											.setTitle(getString(R.string.order_summary))
											.setMessage(alert.replace("<br>", "\n\r"))
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
													// Reloading the list rebuilds the adapter and clears
													// the pending maps, so the screen shows the new
													// ownership from the server.
													getOrderListData(); //refresh data
												}
											}).show();
								}
							});
						} else {
							final String reason = obj.getString("reason");
							Helper.log("order add response: success");
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The failure dialog is built on AppGlobal.mainActivity, not
									// on this fragment's activity.
									new Builder(AppGlobal.mainActivity).setCancelable(false)
											.setTitle(getString(R.string.order_summary))
											.setMessage(reason)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
											}).show();
								}
							});
						}
					} catch (Exception e) {
						showErrorOrderToast();
						
					}
				}
			}).start();
		}
	}
	
	/**
	 * Mirrors orderItemsAdd for removals, except that the username is always sent and no amount or
	 * tax is included.
	 */
	private void orderItemsRemove(final String ch, final String pkgCh, final String vod, final String pkgVod) {
		if(haveCC != ""){
			Toast.makeText(getActivity(), haveCC, Toast.LENGTH_LONG).show();
			
		}
		
		else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					JsonClient client = new JsonClient();
					Bundle params = new Bundle();
					if (ch != null && !ch.isEmpty()) {
						params.putString("ch", ch);
					}
					if (pkgCh != null && !pkgCh.isEmpty()) {
						params.putString("pkg_ch", pkgCh);
					}
					params.putString("vod", "");
					params.putString("pkg_vod", "");
					params.putString("username", AppGlobal.businessController.lastLoginUserId);
					JSONArray orderResponse = client.read(ApiMethod.order_del, params);
					try {
						final JSONObject obj = orderResponse.getJSONObject(0);
						Helper.log("order remove response: " + obj);
						if(obj.getInt("success") == 1){
							Helper.log("order remove response: success");
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String alert = "";
									try {
										alert = obj.getString("alert");
									} catch (Exception e1) {}
									
									new Builder(getActivity()).setCancelable(false)
											.setTitle(getString(R.string.order_summary))
											.setMessage(alert.replace("<br>", "\n\r"))
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
													getOrderListData(); //refresh data
												}
											}).show();
								}
							});
						} else {
							final String reason = obj.getString("reason");
							Helper.log("order add response: success");
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new Builder(AppGlobal.mainActivity).setCancelable(false)
											.setTitle(getString(R.string.order_summary))
											.setMessage(reason)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
											}).show();
								}
							});
						}
					}
					catch (Exception e) {
						showErrorOrderToast();
						
					}
				}
			}).start();
		}
		
	}
	
	//format a value to two decimal places
	private String formatDouble(double d) {
		// Uses the default locale, so the decimal separator may be a comma; the result is only
		// used in log lines.
		return String.format("%.2f", d);
	}
	
	/**
	 * Shown on long press with the item's description, which comes from the trimmed server text.
	 */
	private void showInfoDialog(OrderItem oi) {
		new AlertDialog.Builder(AppGlobal.mainActivity).setTitle(oi.getName() + " Info")
				.setMessage(oi.getDescription())
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
	}
	
	/**
	 * Loads everything off the UI thread in a fixed order: local channel ids first, because
	 * getChannelsData reads them, then channels, packages and the card state.
	 */
	public class OrderListBackgroundTasks extends AsyncTask<Void, Void, List<OrderItem>>{

		@Override
		protected List<OrderItem> doInBackground(Void... params) {
			// These fields are written on the background thread and read later on the UI thread by
			// clicks and by mark_unmark.
			existingChannelsIDs = ChannelsDataAdapter.getChannelsIDs();
			
			List<OrderItem> resultList = new ArrayList<OrderItem>();
			
			// Channels come before packages in the list because the results are appended in this
			// order.
			resultList.addAll(getChannelsData());
			resultList.addAll(getPackagesData());
			
			haveCC = getCreditCard();
			
			return resultList;
		}
		
		@Override
		protected void onPostExecute(List<OrderItem> orders) {
			super.onPostExecute(orders);
			
			// An empty or null result leaves the previous adapter and maps in place and keeps the
			// progress dialog open.
			if(orders != null && !orders.isEmpty()){
				populateOrderList(orders);
				progressDialog.dismiss();	
			}
		}
	}
	
	/**
	 * Applies a package's effect to its channel rows. Marking shows each channel as bought and
	 * checked, and unmarking resets the channels the user did not own before.
	 */
	private void mark_unmark(final OrderItem oi, final boolean markIt) {
		// mark_unmark is reached from a list click on the UI thread; the network read runs on a
		// worker thread and the list is updated back on the UI thread.
		// Lifting the thread policy keeps newer platforms from throwing for network use on the
		// main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// The adapter is captured before the thread starts so the UI step can tell whether a
		// reload replaced it in the meantime.
		final OrderListAdapter currentAdapter = adapter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JsonClient client = new JsonClient();
				Bundle params = new Bundle();
				params.putInt("pkg_id", oi.getId());
				final JSONArray ispChannelsResponse = client.read(ApiMethod.isp_pkg_live_channel, params);
				// getActivity returns null once the fragment is detached, and then the reply is
				// dropped.
				final Activity activity = getActivity();
				if (ispChannelsResponse == null || activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skip the update if the list was reloaded or the package was clicked again.
						if (adapter != currentAdapter || oi.isChecked() != markIt) {
							return;
						}
						for (int i = 0; i < ispChannelsResponse.length(); i++) {
							try {
								JSONObject ccObj = ispChannelsResponse.getJSONObject(i);

								OrderItem item = new OrderItem();
								// Only the id is filled in, because the new item is used just to
								// match rows in the list.
								item.setId(ccObj.getInt("channel_id"));
								
								// Each channel id is checked against every row, so the work grows
								// with channels times rows; items not in the list are ignored.
								for (int j = 0; j < channelsList.getCount(); j++) {
									OrderItem tmpItem = (OrderItem) channelsList.getItemAtPosition(j);
									// Marking a package shows each of its channels as bought and checked.
									// Unmarking resets only channels the user did not already own. Pending
									// changes for these channels are taken out of the channel order maps.
									if (tmpItem.getId() == item.getId()) {
										if (markIt) {
											channelItemsForOrderAdd.remove(tmpItem.getId());
											channelItemsForOrderDel.remove(tmpItem.getId());
											tmpItem.setAlreadyBought(true);
											tmpItem.setChecked(true);
										} else {
											// A channel that was owned before the package was
											// ticked, say id 7 found in existingChannelsIDs, stays
											// bought and checked after unmarking.
											if (!existingChannelsIDs.contains(tmpItem.getId())) {
												channelItemsForOrderDel.remove(tmpItem.getId());
												tmpItem.setAlreadyBought(false);
												tmpItem.setChecked(false);
											}
										}
										// Called for each matching row, so the list redraws as
										// soon as any channel changes.
										adapter.notifyDataSetChanged();
									}
								}
							} catch (Exception e) {
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Checks the activity first because order replies arrive on worker threads, possibly after the
	 * fragment has been detached.
	 */
	private void showErrorOrderToast() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, R.string.error_order, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Can be called from the email worker thread; the toast itself is posted to the UI thread.
	 */
	private void showErrorEmailToast() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), getString(R.string.error_my_channels_email), Toast.LENGTH_SHORT).show();
			}
		});
	}
	private void showSuccessEmailToast() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), getString(R.string.success_my_channels_email), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Shows a non-cancelable progress dialog, asks the server to email the user's channel list,
	 * and reports success or failure with a toast.
	 */
	private void emailMyChannels() {
		// Replaces the shared progressDialog field, so the load dialog created in onCreateView is
		// no longer referenced here.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(getString(R.string.app_name));
		progressDialog.setMessage(getString(R.string.sending_email));
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		try { wait(2000); } catch (Exception e) { /* ignore */ }
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("username", AppGlobal.businessController.lastLoginUserId);
				
				JsonClient client = new JsonClient();
				JSONArray obj = client.read(ApiMethod.email_myepg, params);
				if (obj != null) {
					try {
						JSONObject resObj = obj.getJSONObject(0);
						// Only success equal to 1 counts as sent; any other value or an unreadable
						// reply shows the error toast.
						if(resObj.getInt("success") == 1){
							showSuccessEmailToast();
						} else {
							showErrorEmailToast();
						}
					} catch (Exception e) {
						showErrorEmailToast();
					} finally {
						// The dialog is closed on every path, including parse failures, so the
						// screen does not stay blocked.
						progressDialog.dismiss();
					}
				} else {
					showErrorEmailToast();
					progressDialog.dismiss();
				}
			}
		}).start();
	}
	
}
