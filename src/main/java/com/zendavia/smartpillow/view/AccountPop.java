/*
 * Drop-down of saved accounts read from AppConfig. Tapping a row passes that account to the
 * registered listener and closes the popup. Tapping a row's delete icon opens a confirm dialog. On
 * OK the account is removed from AppConfig, the array is reloaded, and the list is refreshed. The
 * accs array is shared by the row click handler, the adapter and the delete callback, so each of
 * them indexes the same snapshot.
 */
package com.zendavia.smartpillow.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavia.smartpillow.bean.AccountInfo;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow2.R;

/**
 * 已保存账号下拉列表: 点一行选中该账号, 点删除图标 (确认后) 删除该账号.
 */
public class AccountPop extends PopupWindow {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Snapshot of the saved accounts. After a delete it is replaced with a fresh read, not edited
	 * in place.
	 */
	private AccountInfo[] accs;
	private AccountAdapter adapter;
	private AccountSelectListener accountSelectListener;

	public AccountPop(Context context, int width) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.pop_account, null);
		setContentView(view);
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable, together with the background set below, lets a tap
		// outside the popup close it.
		setFocusable(true);
		setOutsideTouchable(true);
		// 有背景才能点外部关闭
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		accs = AppConfig.getAccount();
		adapter = new AccountAdapter();
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (accountSelectListener != null) {
					// position indexes the current accs array, which is the one the adapter shows.
					accountSelectListener.onAccountSelected(accs[position]);
				}
				dismiss();
			}
		});
	}

	/**
	 * Nothing is removed until the user confirms. Cancel only closes the dialog.
	 */
	private void deleteAccount(final AccountInfo acc) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.tips)
				.setMessage(R.string.tips_del_account)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppConfig.deleteAccount(acc.getAccount());
						// 重新读取, 与保存的一致
						accs = AppConfig.getAccount();
						// Notified after the array swap, so getCount reads the new length.
						adapter.notifyDataSetChanged();
						// When no accounts are left, the popup closes instead of showing an empty
						// list.
						if (accs.length == 0) {
							dismiss();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * 显示在 anchor 下方; 已显示时再调用则关闭.
	 */
	public void showPopupWindow(View anchor) {
		if (!isShowing()) {
			showAsDropDown(anchor);
		} else {
			dismiss();
		}
	}

	public interface AccountSelectListener {
		public void onAccountSelected(AccountInfo accInfo);
	}

	public void setAccountSelectListener(AccountSelectListener accountSelectListener) {
		this.accountSelectListener = accountSelectListener;
	}

	/**
	 * Reads accs directly, so it follows whichever array the popup currently holds.
	 */
	class AccountAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflated against parent without attaching it, so the row's layout params are
				// kept.
				convertView = inflater.inflate(R.layout.list_account_item, parent, false);
				holder = new ViewHolder();
				holder.tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
				holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final AccountInfo item = getItem(position);
			holder.tvAccount.setText(item.getAccount());
			// The listener is reset on every bind because a recycled row may now show a different
			// account. It captures this position's item.
			holder.ivDel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteAccount(item);
				}
			});
			return convertView;
		}

		/**
		 * Row holder for this adapter, stored as the row's tag. It is separate from the util
		 * ViewHolder.
		 */
		class ViewHolder {
			TextView tvAccount;
			ImageView ivDel;
		}
	}
}
