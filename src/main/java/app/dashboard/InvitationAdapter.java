/*
 * Displays card invitations as list rows, styling each row by its status (new, viewed, accepted)
 * and expiration date, and routing taps and long presses. getView inflates a fresh row on every
 * call, and bindView fills it and attaches listeners. A tap goes straight to the region callback's
 * submitRegistration. A long press goes through onCardAction, which checks the invitation's region
 * against the dashboard database, switches the stored default region if needed, and then opens the
 * revoke dialog. The highlighting flag and selectedPosition are shared by showRevokeDialog and
 * bindView so the row being confirmed stays tinted until the dialog is answered.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.database.IdeeDatabaseHelper;
import app.model.user.AuthView;
import app.model.Organization;
import app.region.RegionCallback;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.ErrorMessages;
import app.util.UpdateDialogCallback;

import com.dorbedex.dorbedex.AppState;

import io.id123.unionid.R;

import java.util.ArrayList;
import java.util.Objects;

import rb.NotificationListener;
import rb.UpdateNotificationRepository;

import app.util.ErrorLogger;

import app.invitation.CardInvitation;

import app.action.ActionLogger;

import app.account.SharedPreferenceData;

public class InvitationAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	private final ArrayList<CardInvitation> invitations;

	/**
	 * While true, bindView tints the row at selectedPosition red and clears the tint from all
	 * other rows. showRevokeDialog sets it, and either dialog button clears it.
	 */
	private boolean highlighting = false;
	private int selectedPosition;

	private final AuthView session;
	private final NotificationListener selectionStore;
	private final UpdateNotificationRepository tracker;
	private final SharedPreferenceData prefsStore;
	private final ActionLogger actionLogger;
	private RegionCallback actionHandler;
	private CoordinatorLayout coordinatorLayout;
	private IdeeDatabaseHelper dashboardHelper;

	public InvitationAdapter(Context context, ArrayList<CardInvitation> data,
			AuthView session, ActionLogger actionLogger,
			NotificationListener selectionStore,
			CoordinatorLayout coordinatorLayout,
			RegionCallback actionHandler,
							 IdeeDatabaseHelper dashboardHelper) {
		this.context = context;
		this.invitations = data;
		this.actionLogger = actionLogger;
		this.selectionStore = selectionStore;
		this.session = session;
		this.actionHandler = actionHandler;
		this.coordinatorLayout = coordinatorLayout;
		this.dashboardHelper = dashboardHelper;

		prefsStore = new SharedPreferenceData();
		tracker = new UpdateNotificationRepository();
		// The inflater is taken from the context's system service and used by getView to build
		// every row.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void bindView(ViewHolder holder, int posis) {
		// Status is compared without regard to case. A null or unrecognised status leaves the dot
		// and arrow as the layout defines them, which is reliable only because getView never
		// reuses an old row.
		if (invitations.get(posis).getStatus() != null && invitations.get(posis).getStatus().equalsIgnoreCase("new")) {
			// show the theme-colored dot i.e. state = new...
			holder.dotImage.setImageResource(R.drawable.ic_dot_theme);
			holder.dotImage.setVisibility(View.VISIBLE);
			holder.arrowImage.setVisibility(View.VISIBLE);
		} else if (invitations.get(posis).getStatus() != null && invitations.get(posis).getStatus().equalsIgnoreCase("viewed")) {
			// show the gray dot i.e. state = viewed...
			holder.dotImage.setImageResource(R.drawable.ic_dot_for_notification_gray);
			holder.dotImage.setVisibility(View.VISIBLE);
			holder.arrowImage.setVisibility(View.VISIBLE);
		} else if(invitations.get(posis).getStatus() != null && invitations.get(posis).getStatus()
				.equalsIgnoreCase("accepted")) {
			// Accepted rows are dimmed to half opacity and lose their dot and arrow, so they read
			// as finished.
			holder.dotImage.setVisibility(View.INVISIBLE);
			holder.instituteName.setAlpha(0.5f);
			holder.invitedDate.setAlpha(0.5f);
			holder.expirationDate.setAlpha(0.5f);
			holder.invitationEmail.setAlpha(0.5f);
			holder.arrowImage.setVisibility(View.INVISIBLE);
		}
		
		holder.instituteName.setText(invitations.get(posis).getInstituteName());
		holder.invitationEmail.setText(invitations.get(posis).getEmail());
		// The accessibility label is the institute name followed by two resource strings, joined
		// with no separator added here.
		holder.parentLayout.setContentDescription(invitations.get(posis).getInstituteName()
				+ context.getString(R.string.card_invitation)
				+ context.getString(R.string.button));

		// Date formatting failures are only logged. Fields set before the exception keep their
		// values, and the listeners below are still attached.
		try {
			String invitationDate = context.getResources().getString(R.string.invited)
					+ " " + new DateUtils(context).formatDate(invitations.get(posis).getInvitedDate());
			holder.invitedDate.setText(invitationDate);

			// Accepted takes priority over any expiration date. An empty date hides the line. A
			// date before today dims the row like an accepted one. Otherwise the line shows the
			// expires label plus the formatted date.
			if (invitations.get(posis).getStatus() != null && invitations.get(posis).getStatus().equalsIgnoreCase("accepted") ) {
				holder.expirationDate.setVisibility(View.VISIBLE);
				holder.expirationDate.setText(context.getResources().getString(R.string.invitation_accepted));
			} else if (AppUtils.isNullOrEmpty(invitations.get(posis).getExpirationDate())) {
				holder.expirationDate.setVisibility(View.GONE);
			} else if (new DateUtils()
					.isBefore(invitations.get(posis).getExpirationDate(), new DateUtils().getCurrentDate())) {
				holder.expirationDate.setVisibility(View.VISIBLE);
				// The expired label is built by removing colons and capitalising "ex".
				// handleCardTap rebuilds the same string to recognise expired rows, so the two
				// expressions must stay identical.
				String invExpiredText = context.getResources()
						.getString(R.string.invitation_expired).replace(":", "")
						.replace("ex", "Ex");
				holder.expirationDate.setText(invExpiredText);
				holder.instituteName.setAlpha(0.5f);
				holder.invitedDate.setAlpha(0.5f);
				holder.expirationDate.setAlpha(0.5f);
				holder.invitationEmail.setAlpha(0.5f);
				holder.arrowImage.setVisibility(View.INVISIBLE);
				holder.dotImage.setVisibility(View.INVISIBLE);
			} else {
				holder.expirationDate.setVisibility(View.VISIBLE);
				String invExpiredText = context.getResources()
						.getString(R.string.invitation_expires)
						.replace("ex", "Ex") + " "
						+ new DateUtils().formatDate(invitations.get(posis).getExpirationDate());
				holder.expirationDate.setText(invExpiredText);
			}

		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		// Requires a shared AppState; requireNonNull throws if there is none. The syncing flag is
		// set before submitRegistration receives the position, both ids, false and this row's
		// holder.
		holder.parentLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppState appState = AppState.getSharedInstance();
				Objects.requireNonNull(appState);
				appState.setSyncing(true);
				actionHandler.submitRegistration(posis, invitations.get(posis).getInvitationId(),
						invitations.get(posis).getReferenceId(), false, holder);
			}
		});

		// Returning true consumes the long press, so no click is delivered after it.
		holder.parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				onCardAction(posis, true, holder);	
				return true;
			}
		});
		
		// Both branches set the background and overlay explicitly, so a refresh after the dialog
		// closes returns the row to white.
		if (highlighting) {
			if (posis==selectedPosition) {	    			
				holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.red_light));
				holder.backgroundView.setVisibility(View.VISIBLE);
			} else {
				holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
				holder.backgroundView.setVisibility(View.GONE);
			}
		} else {	    		
			holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.white));	    		
			holder.backgroundView.setVisibility(View.GONE);
		}
		
	}

	/**
	 * For new invitations, an online device showing the expired label turns the dot gray. The URL
	 * and position then go to selectionStore and a "view" action is logged, whether or not the
	 * device is online. For other statuses, an online device enables animations and opens any
	 * non-empty URL in a browser, which requires the context to be an Activity. Offline, a
	 * snackbar shows the message for code ENO01.
	 */
	private void handleCardTap(CardInvitation cardInvitation, int position,
							   ViewHolder holder) {
		
		if (cardInvitation.getStatus() != null
				&& cardInvitation.getStatus().equalsIgnoreCase("new")) {
			if (AppUtils.isNetworkConnected(context)) {
				if(holder.expirationDate.getText().equals(context.getResources()
						.getString(R.string.invitation_expired)
						.replace(":", "").replace("ex", "Ex"))) {
					holder.dotImage.setImageResource(R.drawable.ic_dot_for_notification_gray);
				}
			}
			selectionStore.onRequestFailed(cardInvitation.getUrl(), position);
			actionLogger.sendAction(cardInvitation.getInvitationId(), "view");
		} else {
			if (AppUtils.isNetworkConnected(context)) {
				AppState appState = AppState.getSharedInstance();
				Objects.requireNonNull(appState);
				appState.setAnimationsEnabled(true);
				Activity activity = (Activity) context;
				if (!AppUtils.isNullOrEmpty(cardInvitation.getUrl())) {
					AppUtils.openUrlInBrowser(activity, cardInvitation.getUrl());
				}
			} else {
				AppUtils.showSnackbarOnLayout(coordinatorLayout,
						ErrorMessages.getErrorMessage(context, "ENO01", null),
						true);
			}
		}
	}

	@Override
	public int getCount() {
		return invitations.size();
	}

	@Override
	public Object getItem(int id) {
		return invitations.get(id);
	}

	@Override
	public long getItemId(int posis) {
		return posis;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int posis, View view, ViewGroup parent) {
		// The passed-in view is ignored and a new row is inflated each time. The ViewHolder lint
		// warning is suppressed above, and each row gets its own holder.
		final ViewHolder holder = new ViewHolder();
		view = inflater.inflate(R.layout.list_item_card_invitation, parent,
				false);
		holder.parentLayout = (LinearLayout) view
				.findViewById(R.id.card_invitation_linear_parent);
		holder.backgroundView = view
				.findViewById(R.id.view_bg);
		holder.dotImage = (ImageView) view.findViewById(R.id.dot_image);
		holder.arrowImage = (ImageView) view.findViewById(R.id.image_view_arrow);
		holder.cardInvitationLayout = (LinearLayout) view
				.findViewById(R.id.linear_card_invitation);
		holder.instituteName = (TextView) view.findViewById(R.id.institute_name);
		holder.invitedDate = (TextView) view.findViewById(R.id.invited_date);
		holder.invitationEmail = (TextView) view.findViewById(R.id.invitation_email);
		holder.expirationDate = (TextView) view
				.findViewById(R.id.invitation_expiration_date);
		view.setTag(holder);

		bindView((ViewHolder) view.getTag(), posis);
		return view;
	}

	/**
	 * Public so that external callers such as RegionCallback and onCardAction can receive a row's
	 * views.
	 */
	public class ViewHolder {
		LinearLayout cardInvitationLayout;
		TextView instituteName;
		TextView invitedDate;
		TextView expirationDate;
		TextView invitationEmail;
		LinearLayout parentLayout;
		ImageView dotImage;
		ImageView arrowImage;
		View backgroundView;
	}

	/**
	 * The row is tinted before the dialog opens. Confirming clears the tint and logs an "archive"
	 * action for the invitation but leaves it in the list. Cancelling only clears the tint. The
	 * text and result callbacks do nothing.
	 */
	public void showRevokeDialog(final int position) {
		highlighting = true;
		selectedPosition = position;
		notifyDataSetChanged();
		new MessageDialog(context, context.getResources().getString(R.string.confirmed_required_revoke),
				context.getResources().getString(R.string.are_you_sure_you_want_to_delete_card_invitation),
				context.getResources().getString(R.string.id123_delete),
				context.getResources().getString(android.R.string.cancel), true,
				new UpdateDialogCallback() {
					@Override
					public void onTextEntered(CharSequence sequence) {
					}

					@Override
					public void onResult(int aResultCode, String aMessageName,
										 String aDialogText, Organization aOrg) {
					}

					@Override
					public void onPositive()
					{
						// revoke: archive the invitation
						try {
							highlighting = false;
							notifyDataSetChanged();
							// Errors here, such as a position no longer in the list, are logged
							// instead of crashing the dialog callback.
							actionLogger.sendAction(invitations.get(position).getInvitationId(), "archive");
						} catch (Exception e) {
							ErrorLogger.logException(e);
						}
					}
					@Override
					public void onNegative() {
						highlighting = false;
						notifyDataSetChanged();//for remove dark view
					}
				});
	}

	/**
	 * The deep-link lock flag is always set first. If dashboardHelper finds a record for the
	 * invitation's region, the flow continues locally. Otherwise validateRegistration on the
	 * callback handles it, and receives isLongPressed.
	 */
	public void onCardAction(int position, boolean isLongPressed, ViewHolder holder) {
		prefsStore.putBoolean(context,
				"IS_FROM_DEEP_LINK_FOR_LOCK", true);

		if (dashboardHelper.hasRecord("iDeeDashboardUserInfo", "region",
				invitations.get(position).getRegion())) {
			// Example: if the stored default is "us" and the invitation's region is "eu", an exit
			// is requested and DEFAULT_REGION becomes "eu" before the dialog or tap handling runs.
			if (!prefsStore
					.getString(context,
							"DEFAULT_REGION")
					.equals(invitations.get(position).getRegion())) {
				AppState.getSharedInstance().setExitRequested(true);
				prefsStore.putString(
						context,
						"DEFAULT_REGION",
						invitations.get(position).getRegion());
			}
			if (isLongPressed) {
				showRevokeDialog(position);
			} else {
				handleCardTap(invitations.get(position), position, holder);
			}
		} else {
			actionHandler.validateRegistration(position, invitations.get(position).getInvitationId(), invitations
					.get(position).getReferenceId(), isLongPressed);
		}
	}
}
