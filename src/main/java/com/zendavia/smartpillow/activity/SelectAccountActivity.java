/*
 * Lists the saved accounts from AppConfig so the user can pick one and log in with it. A tap
 * stores the row in selPos, and the adapter shows a checked box on that row only. The login button
 * loads that account's user and token into GlobalInfo and opens MainActivity. A long press offers
 * to delete the account, then reloads accs; if none are left, LoginActivity opens and this screen
 * closes. The listeners and the adapter share accs and selPos, so each change to them is followed
 * by notifyDataSetChanged to redraw the rows.
 */
package com.zendavia.smartpillow.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavia.smartpillow.bean.AccountInfo;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow2.R;

public class SelectAccountActivity extends BaseActivity {
	private ListView listView;
	private Button btnLogin;

	private AccountAdapter adapter;
	private AccountInfo[] accs;

	private int selPos = 0;

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped position becomes the selection, and the redraw lets getView move the
			// check mark to this row alone.
			selPos = position;
			adapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The account is taken from the pressed row now, so the delete acts on that account
			// even though accs is replaced inside the dialog callback.
			final AccountInfo account = accs[position];
			AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(R.string.tips);
			String[] items = new String[] {
					getString(R.string.tips_del_account),
					getString(android.R.string.cancel) };
			dialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 is the delete entry and index 1 is cancel, which does nothing beyond
					// closing the dialog.
					if (which == 0) {
						AppConfig.deleteAccount(account.getAccount());
						accs = AppConfig.getAccount();
						// The list is shorter now: a pick past its end goes back to the first account.
						if (selPos >= accs.length) {
							selPos = 0;
						}
						adapter.notifyDataSetChanged();
						if (accs.length == 0) {
							Intent intent = new Intent(mActivity,
									LoginActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}
			});

			dialog.show();
			// Returning false tells the list view the long press was not consumed.
			return false;
		}

	};

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_select_account;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void findView() {
		listView = (ListView) findViewById(R.id.list);
		btnLogin = (Button) findViewById(R.id.login_button);
	}

	@Override
	protected void initListener() {
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		btnLogin.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		// getCount and getItem read this field directly, so reassigning it and calling
		// notifyDataSetChanged, as the delete path does, is enough to refresh the list.
		accs = AppConfig.getAccount();
		adapter = new AccountAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == btnLogin) {
			// selPos always indexes the current accs: with three accounts and the third picked,
			// deleting the second leaves selPos 2 against length 2, which the delete path resets
			// to 0.
			AccountInfo account = accs[selPos];
			UserInfo user = AppConfig.getUser(account.getUserId());
			GlobalInfo.setUser(user);
			GlobalInfo.setTOKEN(account.getToken());
			Intent intent = new Intent(this, MainActivity.class);
			// If MainActivity is already in the task, the activities above it are cleared rather
			// than a second copy being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			exit();
		}
	}

	class AccountAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public AccountAdapter() {
			inflater = LayoutInflater.from(mActivity);
		}

		@Override
		public int getCount() {
			return accs.length;
		}

		@Override
		public AccountInfo getItem(int position) {
			return accs[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when no recycled view is offered; its holder is kept as
			// the tag so reused rows skip the view lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_account_item, null);
				holder = new ViewHolder();
				holder.tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
				// The row layout has no box of its own, so the row gets one here. It takes no taps, so a tap
				// still picks the row.
				holder.cb = new CheckBox(mActivity);
				holder.cb.setFocusable(false);
				holder.cb.setClickable(false);
				((ViewGroup) convertView).addView(holder.cb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AccountInfo item = getItem(position);
			holder.tvAccount.setText(item.getAccount());
			// The check state is set on every call because a recycled row may still show the
			// previous row's check.
			if (selPos == position) {
				holder.cb.setChecked(true);
			} else {
				holder.cb.setChecked(false);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvAccount;
			CheckBox cb;
		}
	}
}
