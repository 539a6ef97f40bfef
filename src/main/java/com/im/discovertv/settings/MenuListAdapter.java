/*
 * Backs the settings drawer list with eleven fixed rows whose positions are the constants below.
 * getItem builds each row's title from live state (the user context, the push manager and the
 * package version), getView styles the row by its position, and Select runs the action for a
 * tapped position. The constructor registers the adapter on the application's EventBus, and
 * changeEvent refreshes the cached user context and redraws the list. The version row fills
 * _versionNumber as a side effect, and Feedback relies on that.
 */
package com.im.discovertv.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.MyApplication;
import com.im.discovertv.WebViewActivity;
import com.im.discovertv.core.R;
import com.im.discovertv.settings.faq.FAQActivity;
import com.im.discovertv.settings.preferences.ProviderRegionActivity;
import com.im.discovertv.settings.preferences.SelectSortActivity;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.RTServiceClientException;
import com.im.model.UserContext;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.RTServiceClient;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class MenuListAdapter extends BaseAdapter
{
	/**
	 * Row positions. getCount's 11 must stay one more than the highest of these, because the
	 * switches in getItem, getView and Select all key on them.
	 */
	private static final int USERNAME = 0;
	private static final int REGISTER = 1;
	private static final int PROVIDER_REGION = 2;
	private static final int SELECT_SORT = 3;
	private static final int FAQS = 4;
	private static final int HOMEPAGE = 5;
	private static final int PUSH_NOTIFICATIONS = 6;
	private static final int FEEDBACK = 7;
	private static final int PRIVACY_POLICY = 8;
	private static final int WEBSITE = 9;
	private static final int VERSION_NUMBER = 10;

	/**
	 * Static, so the homepage choice is shared by every adapter instance. It holds the radio index
	 * in the homepage dialog: 0 for the TV choices item and 1 for the listings item, following the
	 * item order built in Select.
	 */
	private static int HOMEPAGE_SELECTION = 0;
	private LayoutInflater _layoutInflator;
	private Activity _parentActivity;
	private RTServiceClient _serviceClient;
	/**
	 * Cached copy refreshed by UpdateUserContext; getItem and Select treat null as a guest.
	 */
	private UserContext _userContext;
	/**
	 * Only updated when the version row is built in getItem, which Feedback also does before
	 * using it.
	 */
	private String _versionNumber = "0.0";
	private MyApplication app;
	private Context context;

	/**
	 * The parent's application must be a MyApplication, or the cast below throws
	 * ClassCastException. The user context is fetched before registering on the bus, so the rows
	 * are correct even before any event arrives.
	 */
	public MenuListAdapter(Activity parent)
	{
		this.context = parent;
		_parentActivity = parent;
		_layoutInflator = LayoutInflater.from(context);

		app = (MyApplication) _parentActivity.getApplication();
		_serviceClient = app.GetServiceClient();
		UpdateUserContext();

		EventBus eventBus = app.GetEventBus();
		eventBus.register(this);
	}

	@Subscribe
	public void changeEvent(String message)
	{
		Log.d("DTV", "Received " + message);

		// Any message except the push-settings one reloads the user context. The push row needs no
		// reload because getItem asks the push manager directly, but the list is redrawn in every
		// case so all titles are rebuilt.
		if (!message.equals("UA_SETTINGS_CHANGED"))
			UpdateUserContext();

		notifyDataSetChanged();
	}

	private void UpdateUserContext()
	{
		_userContext = app.GetServiceClient().GetUserContext();
	}

	/**
	 * Caches the row's views on the recycled convertView through its tag.
	 */
	static class ViewHolder
	{
		ImageView arrow;
		TextView textView;
	}

	@Override
	public int getCount()
	{
		return 11;
	}

	@Override
	public Object getItem(int position)
	{
		String Title = null;
		switch (position)
		{
			case (USERNAME):
				// A null context counts as a guest here, the same test the REGISTER row uses, so
				// the two rows always agree.
				Title = (_userContext != null && _userContext.IsRegistered()) ? "Hello, " + _userContext.Member.DisplayName : "Hello, Guest";
				break;

			case (REGISTER):
				Title = (_userContext != null && _userContext.IsRegistered()) ? "SIGN OUT" : "SIGN IN/REGISTER";
				break;

			case (PROVIDER_REGION):
				Title = "SET TV PROVIDER & REGION";
				break;

			case (SELECT_SORT):
				Title = "SELECT & SORT CHANNELS";
				break;

			case (FAQS):
				Title = "FAQs";
				break;

			case (HOMEPAGE):
				Title = "Choose Homepage";
				break;

			case (PUSH_NOTIFICATIONS):
				// The title offers the opposite of the current state: while push is enabled, the
				// row offers to disable it.
				Title = app.getUrbanAirshipManager().IsEnabled() ? _parentActivity.getResources().getString(R.string.text_Disable_Push_Notifications) : _parentActivity
						.getResources().getString(R.string.text_Enable_Push_Notifications);
				break;

			case (FEEDBACK):
				Title = "Feedback";
				break;

			case (PRIVACY_POLICY):
				Title = "Privacy Policy";
				break;

			case (WEBSITE):
				Title = "Visit listings-site.example";
				break;

			case (VERSION_NUMBER):
				try
				{
					// The package is looked up on every call, including each time getView draws
					// this row. A missing package yields "Unknown" instead of letting the
					// exception escape.
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					_versionNumber = packageInfo.versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					_versionNumber = "Unknown";
				}
				Title = "© Sample Publishing  Co. Version " + _versionNumber;
				break;

			// Reached only for positions outside 0 to 10, which getCount's 11 keeps the list from
			// requesting.
			default:
				Title = "EMPTY";
				break;
		}

		return Title;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// Inflation happens only for a fresh row; a recycled row reuses its holder. The
		// findViewById calls below still run on every call and overwrite the holder's fields.
		if (convertView == null)
		{
			convertView = _layoutInflator.inflate(R.layout.drawer_list_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		}
		else
			// already created so reuse view
			holder = (ViewHolder) convertView.getTag();

		String text = (String) getItem(position);
		holder.arrow = (ImageView) convertView.findViewById(R.id.menu_arrow);
		holder.textView = (TextView) convertView.findViewById(R.id.menu_text);
		holder.textView.setText(text);
		Typeface typeface;

		// Every position from 0 to 10 has a case. Navigation rows get the arrow and 17sp light
		// text, the website row gets its own colour, and the version row is the smallest at 12sp.
		switch (position)
		{
			case REGISTER:
			case PROVIDER_REGION:
			case SELECT_SORT:
			case FAQS:
				holder.arrow.setVisibility(View.VISIBLE);
				holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				holder.textView.setTextColor(Color.rgb(221, 230, 235));
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");
				holder.textView.setTypeface(typeface);
				break;
			case FEEDBACK:
			case PRIVACY_POLICY:
			case HOMEPAGE:
			case USERNAME:
				holder.arrow.setVisibility(View.INVISIBLE);
				holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				holder.textView.setTextColor(Color.rgb(170, 170, 170));
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
				holder.textView.setTypeface(typeface);
				break;
			case PUSH_NOTIFICATIONS:
				holder.arrow.setVisibility(View.INVISIBLE);
				holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				holder.textView.setTextColor(Color.rgb(170, 170, 170));
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
				holder.textView.setTypeface(typeface);
				break;
			case WEBSITE:
				holder.arrow.setVisibility(View.INVISIBLE);
				holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				holder.textView.setTextColor(Color.rgb(12, 181, 214));
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
				holder.textView.setTypeface(typeface);
				break;
			case VERSION_NUMBER:
				holder.arrow.setVisibility(View.INVISIBLE);
				holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				holder.textView.setTextColor(Color.rgb(82, 90, 95));
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
				holder.textView.setTypeface(typeface);
				break;

		}

		return convertView;
	}

	/**
	 * Runs the tapped row's action. USERNAME, VERSION_NUMBER and any unknown position match no
	 * case and do nothing.
	 */
	public void Select(int position)
	{
		switch (position)
		{
		// Register/Signout
			case (REGISTER):
			{
				// Crashlytics
				Crashlytics.setString("Last_UI_Action", "Click_RegisterSignIn");

				// A registered user signs out by registering anonymously, but only when a network
				// connection exists; offline, the tap does nothing. A guest or a null context
				// opens the login/register screen instead.
				if (_userContext != null && _userContext.IsRegistered())
				{
					if (DeviceMetrics.IsNetworkConnected(context))
					{
						// registered -> signout
						_serviceClient.RegisterAnonymous(new com.im.serviceclient.RTServiceClient.OnResult()
						{
							public void Success()
							{
							}

							// An error from the anonymous registration is shown in a dialog on the
							// parent activity.
							public void Failed(RTServiceClientException e)
							{
								MyApplication.DisplayErrorDialog(e, _parentActivity);
							}
						});
					}
					break;
				}
				else
				{
					Intent intent = new Intent(_parentActivity, LoginRegisterActivity.class);
					_parentActivity.startActivity(intent);
				}
			}
				break;

			// Provider/Region
			case (PROVIDER_REGION):
			{
				// Crashlytics.
				Crashlytics.setString("Last_UI_Action", "Click_ProviderRegion");

				Intent intent = new Intent(_parentActivity, ProviderRegionActivity.class);
				_parentActivity.startActivity(intent);
			}
				break;

			// Select Sort
			case (SELECT_SORT):
			{
				// Crashlytics.
				Crashlytics.setString("Last_UI_Action", "Click_SelectSort");

				Intent intent = new Intent(_parentActivity, SelectSortActivity.class);
				_parentActivity.startActivity(intent);
			}
				break;

			// FAQs
			case (FAQS):
			{
				// Crashlytics.
				Crashlytics.setString("Last_UI_Action", "Click_FAQs");

				Intent intent = new Intent(_parentActivity, FAQActivity.class);
				_parentActivity.startActivity(intent);
			}
				break;

			// Set Homepage
			case (HOMEPAGE):
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(_parentActivity);
				// The saved selection seeds the static field before the dialog opens. An empty or
				// absent file keeps the current value, and a non-numeric one makes parseInt throw
				// NumberFormatException.
				String selection = app.LoadFile("HOMEPAGE_SELECTION");
				if (selection != null && selection.length() > 0)
				{
					HOMEPAGE_SELECTION = Integer.parseInt(selection);
				}

				builder.setTitle(_parentActivity.getString(R.string.text_Choose_Homepage));

				builder.setPositiveButton(_parentActivity.getString(R.string.text_Apply), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Apply saves whatever the radio last set, as a decimal string, then sends
						// a tracking event for index 0 or 1. Any other value is saved without an
						// event.
						app.SaveFile("HOMEPAGE_SELECTION", Integer.toString(HOMEPAGE_SELECTION));
						switch (HOMEPAGE_SELECTION)
						{
							case 0:
								// Send GA event.
								GoogleTagManager.TrackEvent(_parentActivity.getString(R.string.GA_Homepage), _parentActivity.getString(R.string.GA_Set), _parentActivity.getString(R.string.text_TV_Choices));
								break;
							case 1:
								// Send GA event.
								GoogleTagManager.TrackEvent(_parentActivity.getString(R.string.GA_Homepage), _parentActivity.getString(R.string.GA_Set), _parentActivity.getString(R.string.GA_Event_Listings));
								break;
						}
					}
				});

				builder.setNeutralButton(_parentActivity.getString(R.string.text_Cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Do nothing.
					}
				});

				builder.setCancelable(true);

				// Setup options.
				CharSequence[] items = { _parentActivity.getString(R.string.text_TV_Choices), _parentActivity.getString(R.string.text_Listings) };

				// Each radio tap writes straight into the static field. Cancel saves nothing, and
				// the next opening reloads the saved value when one exists.
				builder.setSingleChoiceItems(items, HOMEPAGE_SELECTION, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						HOMEPAGE_SELECTION = which;
					}
				});

				// Show dialog to user.
				AlertDialog dialog = builder.create();
				dialog.show();
			}
				break;

			// Push notifications
			case (PUSH_NOTIFICATIONS):
			{
				// Crashlytics.
				Crashlytics.setString("Last_UI_Action", "Click_Toggle_Push_Notification");

				// When push is on, the event is tracked and then push is disabled. When it is off,
				// push is enabled first and the event is tracked afterwards.
				if (app.getUrbanAirshipManager().IsEnabled())
				{
					// Turn off UAirship.
					GoogleTagManager.TrackEvent(_parentActivity.getResources().getString(R.string.GA_Notifications), _parentActivity.getResources().getString(R.string.GA_Push),
							_parentActivity.getResources().getString(R.string.GA_Disable));
					app.getUrbanAirshipManager().Disable();
				}
				else
				{
					// Turn on UAirship.
					app.getUrbanAirshipManager().Enable();
					GoogleTagManager.TrackEvent(_parentActivity.getResources().getString(R.string.GA_Notifications), _parentActivity.getResources().getString(R.string.GA_Push),
							_parentActivity.getResources().getString(R.string.GA_Enable));
				}

				// Redraws the list so the push row's title, which getItem reads from the manager,
				// shows the new state.
				notifyDataSetChanged();
			}
				break;

			// Feedback
			case (FEEDBACK):
			{
				// Crashlytics.
				Crashlytics.setString("Last_UI_Action", "Click_Feedback");
				GoogleTagManager.TrackEvent(_parentActivity.getResources().getString(R.string.GA_Event_Menu_Item), _parentActivity.getResources().getString(R.string.GA_Event_Feedback), null);

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.fromParts("mailto", "someone@mail.example", null));
				emailIntent.setType("plain/text");
				// The recipient comes from the feedback_email resource.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { _parentActivity.getString(R.string.feedback_email) });
				// Building the version row's title reads the app version into _versionNumber.
				getItem(VERSION_NUMBER);
				// For example, a versionName of 2.1 gives the subject resource followed by "
				// v2.1", and a failed lookup gives " vUnknown".
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, _parentActivity.getString(R.string.feedback_subject) + " v" + _versionNumber);

				// There are several apps that can handle sharing. Present a
				// dialog for user to choose one each time.
				Intent mailer = Intent.createChooser(emailIntent, "Send Email");
				_parentActivity.startActivity(mailer);
			}
				break;
			case (PRIVACY_POLICY):
			{
				// Crashlytics.
				Crashlytics.setString("Last_UI_Action", "Click_PrivacyPolicy");
				GoogleTagManager.TrackEvent(_parentActivity.getResources().getString(R.string.GA_Event_Menu_Item), _parentActivity.getResources().getString(R.string.GA_Event_Privacy_Policy),
						null);

				Intent i = new Intent(_parentActivity, WebViewActivity.class);
				// The page address is passed under the "LINK" extra key.
				i.putExtra("LINK", _parentActivity.getString(R.string.url_privacy_policy));
				_parentActivity.startActivity(i);
			}
				break;
			case (WEBSITE):
			{
				// Crashlytics.
				Crashlytics.setString("Last_UI_Action", "Click_Website");
				String url = _parentActivity.getString(R.string.web_url);
				// The same URL string is sent as the tracking event's label and opened with
				// ACTION_VIEW, which hands it to whatever app handles it.
				GoogleTagManager.TrackEvent(_parentActivity.getResources().getString(R.string.GA_Event_Menu_Item), _parentActivity.getResources().getString(R.string.GA_Event_Website), url);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				_parentActivity.startActivity(browserIntent);
			}
				break;
		}
	}
}
