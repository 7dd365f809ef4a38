/*
 * Edits one emergency contact (a name, a phone number and a message) and either returns it to the
 * caller as result extras or sends a test SMS to it. The name and phone boxes are auto-complete
 * fields fed by two adapters. Both adapters get the same contact list from a loader, which starts
 * only after the contacts/SMS permission request is granted. Picking a name fills the number, and
 * picking a number fills the name. Text watchers keep error marks on the fields, and save and test
 * both stop while a mark is set. A test send splits the message into SMS parts, and the sent and
 * delivery reports then drive the test button's label and color fade through the receiver,
 * onNewIntent and two timed runnables.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.os.TraceCompat;
import android.support.v4.text.HtmlCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.LruCache;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import junit.framework.Assert;

import tw.com.telnotor.smartwatch.Permissions;
import tw.com.telnotor.smartwatch.binding.ActivityEmergencyContactBinding;
import tw.com.telnotor.smartwatch.binding.DialogSmsTestBinding;
import tw.com.telnotor.smartwatch.binding.ItemContactBinding;
import tw.com.telnotor.smartwatch.helpers.PermissionUtils;
import tw.com.telnotor.smartwatch.helpers.SimpleTextWatcher;
import tw.com.telnotor.smartwatch.helpers.devices.DeviceListLoader;
import tw.com.telnotor.smartwatch.helpers.devices.DeviceServicePair;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.BaseActivity;

public class EmergencyContactActivity extends BaseActivity {
    /**
     * Holds every view used here; it is assigned in onCreate before any listener, receiver or
     * runnable can touch a view.
     */
    private ActivityEmergencyContactBinding binding;
    /**
     * Static, so all instances share it, and it is read and written only under the class lock in
     * nextRequestCode.
     */
    private static short requestCodeCounter = 0x1000;
    /**
     * Dropdown adapters for the name box and the phone box; the loader callbacks hand both the
     * same list, and each filters it on its own.
     */
    private ContactAdapter nameAdapter;
    private ContactAdapter phoneAdapter;
    /**
     * Identifier returned with the saved contact: the caller's "contact_id" extra when editing,
     * otherwise the current time in milliseconds.
     */
    private long contactId;
    /**
     * Created lazily by getColorAnimator and reused, so cancel() always stops the one fade that
     * may be running before it is restarted.
     */
    private ValueAnimator colorAnimator;

    /**
     * Gives each PendingIntent of a test send its own request code. The first call returns 0x1001,
     * and each later call returns the next value.
     */
    private static int nextRequestCode() {
        synchronized (EmergencyContactActivity.class) {
            // A short at 0x7FFF (32767) becomes -32768 on increment, which this catches and
            // resets, so the returned codes stay within 0x1000..0x7FFF.
            if (++requestCodeCounter < 0) {
                requestCodeCounter = 0x1000;
            }
            return requestCodeCounter;
        }
    }

    /**
     * Built once. It fades the test button background from the accent color to
     * colorBackground_interleave_3, with duration and start delay from resources.
     */
    private ValueAnimator getColorAnimator() {
        if (colorAnimator == null) {
            Resources res = getResources();
            Resources.Theme theme = getTheme();
            colorAnimator = ValueAnimator.ofArgb(
                android.support.v4.content.res.ResourcesCompat.getColor(res, R.color.colorAccent, theme),
                android.support.v4.content.res.ResourcesCompat.getColor(res, R.color.colorBackground_interleave_3, theme)
            ).setDuration(res.getInteger(R.integer.sms_test_anim_duration));

            Assert.assertNotNull(colorAnimator);

            colorAnimator.setStartDelay(res.getInteger(R.integer.sms_test_anim_start_delay));
            // Each frame writes the interpolated ARGB value into the button background; with no
            // end listener, the button keeps the final color once the fade completes.
            colorAnimator.addUpdateListener(animation ->
                    binding.testButton.setBackgroundColor((int) animation.getAnimatedValue()));
        }
        return colorAnimator;
    }

    /**
     * Null-safe toString for the result extras, so a null field value is stored as an empty
     * string.
     */
    String textOf(Object obj) {
        return (obj == null) ? "" : obj.toString();
    }

    /**
     * Base dropdown adapter for the auto-complete boxes. It keeps the full list, the filtered list
     * it shows, and a cache of filtered lists per typed text. Filter.filter runs performFiltering
     * on a worker thread and publishResults on the UI thread, which swaps in the new list and
     * notifies the view. Subclasses choose the match rule (filterContacts), the highlighting
     * (spanText, spanContact) and the text put into the box on a pick (labelOf).
     */
    public abstract static class ContactAdapter extends BaseAdapter implements Filterable {
        /**
         * Full list as last passed to setContacts; it stays null until the loader delivers.
         */
        private List<DeviceServicePair> contacts = null;
        /**
         * Maps up to 20 typed strings to their filtered lists, so retyping a recent prefix skips
         * the scan; setContacts empties it whenever the list changes.
         */
        final LruCache<CharSequence, List<DeviceServicePair>> resultCache = new LruCache<>(20);
        /**
         * Constraint of the last published result. getView uses it for highlighting, and
         * setContacts re-applies it so a new list is filtered by the text already typed.
         */
        private CharSequence filterText = null;
        /**
         * Rows currently shown. It is null until the first publish, and getCount then reports 0.
         */
        private List<DeviceServicePair> filteredContacts = null;
        private final Filter filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object obj) {
                // AutoCompleteTextView puts this string into the box when a row is picked, so the
                // subclass decides whether a name or a number is inserted.
                return labelOf(obj);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Read once: setContacts may replace the list on the UI thread during this run.
                final List<DeviceServicePair> contacts = ContactAdapter.this.contacts;
                FilterResults results = new FilterResults();
                results.values = null;
                results.count = 0;
                // Only a non-empty constraint over a loaded list is filtered; otherwise the else
                // branch passes the whole list, or null, straight through.
                if (!TextUtils.isEmpty(constraint) && contacts != null) {
                    List<DeviceServicePair> result = resultCache.get(constraint);
                    if (result == null) {
                        result = filterContacts(constraint, contacts);
                        // Kept only if the list is still current; setContacts evicts under the
                        // cache's own lock after replacing it, so no stale result outlives it.
                        synchronized (resultCache) {
                            if (contacts == ContactAdapter.this.contacts)
                                resultCache.put(constraint, result);
                        }
                    }
                    results.values = result;
                    if (result != null) {
                        results.count = result.size();
                    }
                } else {
                    // With no typed text, every contact is offered; a null list leaves count at 0,
                    // and publishResults then invalidates the view.
                    results.values = contacts;
                    if (contacts != null) {
                        results.count = contacts.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Stores the constraint together with its result, so the highlighting in getView
                // matches the rows that were actually filtered by it.
                filterText = constraint;
                //noinspection unchecked
                filteredContacts = (List<DeviceServicePair>) results.values;
                // A null result means no list is loaded, so the view is told the data is gone
                // rather than merely changed.
                if (filteredContacts == null) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }
        };
        /**
         * Format strings indexed by the PhoneNumber.Type ordinal, so the order of
         * R.array.phone_type must follow the enum order.
         */
        protected final String[] phoneTypes;

        public ContactAdapter(Context context, List<DeviceServicePair> contacts) {
            // Starts a filter pass with the still-null filterText, which publishes the given list
            // unfiltered, or null.
            setContacts(contacts);
            phoneTypes = context.getResources().getStringArray(R.array.phone_type);
        }

        /**
         * Plain text with no highlighting; NameAdapter overrides this for the name line.
         */
        protected Spannable spanText(CharSequence constraint, String text) {
            return new SpannableString(text);
        }

        /**
         * Builds the phone line from the format string for the number's type. A CUSTOM number with
         * a label passes both number and label. A CUSTOM number without one falls back to the
         * UNKNOWN format, which gets only the number. The constraint is not used here.
         */
        protected Spannable spanContact(CharSequence constraint, DeviceServicePair c) {
            Spannable spanned;

            if (c.getType().equals(com.github.tamir7.contacts.PhoneNumber.Type.CUSTOM)) {
                if (c.getLabel() == null) {
                    return new SpannableString(
                        String.format(
                            Locale.getDefault(),
                            phoneTypes[com.github.tamir7.contacts.PhoneNumber.Type.UNKNOWN.ordinal()],
                            c.getNumber()
                        )
                    );
                } else {
                    return new SpannableString(
                        String.format(
                            Locale.getDefault(),
                            phoneTypes[c.getType().ordinal()],
                            c.getNumber(),
                            c.getLabel()
                        )
                    );
                }
            } else {
                spanned = new SpannableString(
                        String.format(
                                Locale.getDefault(),
                                phoneTypes[c.getType().ordinal()],
                                c.getNumber()
                        )
                );
            }
            return spanned;
        }

        /**
         * Default text for convertResultToString; a null item yields the literal "null".
         */
        protected String labelOf(Object obj) {
            return obj == null ? "null" : obj.toString();
        }

        /**
         * Keeps every contact for any constraint; the subclasses narrow the list.
         */
        protected List<DeviceServicePair> filterContacts(
            CharSequence filter, List<DeviceServicePair> contacts
        ) {
            return contacts;
        }

        /**
         * Positions index the filtered list, the one the dropdown shows; this is valid only after
         * a publish has set filteredContacts.
         */
        public DeviceServicePair getContact(int position) {
            return filteredContacts.get(position);
        }

        /**
         * Called on the UI thread by the loader callbacks. The shown list is cleared and notified
         * at once, so stale rows disappear until the refilter of the new list publishes its
         * result. The cache is evicted so no list filtered from the old data is served again.
         */
        public void setContacts(List<DeviceServicePair> contacts) {
            this.contacts = contacts;
            filteredContacts = null;
            resultCache.evictAll();
            filter.filter(filterText);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (filteredContacts == null) ? 0 : filteredContacts.size();
        }

        @Override
        public final Filter getFilter() {
            return filter;
        }

        @Override
        public Object getItem(int position) {
            return getContact(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is taken from the pair's hashCode.
            return filteredContacts.get(position).hashCode();
        }

        /**
         * A new row gets a fresh ViewHolder, which tags its own root; a recycled row gets its
         * holder back from that tag. Both lines are rendered with the same filterText, and each
         * subclass highlights only the line it overrides.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder vh;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                vh = new ViewHolder(ItemContactBinding.inflate(inflater, parent, false));
            } else {
                vh = (ViewHolder) view.getTag(R.id.tag_view_holder);
            }

            DeviceServicePair contact = getContact(position);

            vh.binding.labelName.setText(spanText(filterText, contact.getContact().getDisplayName()));
            vh.binding.labelPhone.setText(spanContact(filterText, contact));
            return vh.binding.getRoot();
        }

        public class ViewHolder {
            final ItemContactBinding binding;

            public ViewHolder(ItemContactBinding binding) {
                this.binding = binding;
                // This tag is what getView reads back to reuse the row's binding.
                binding.getRoot().setTag(R.id.tag_view_holder, this);
            }
        }
    }

    /**
     * Matches typed text against display names, and puts the picked contact's name into the name
     * box.
     */
    private static class NameAdapter extends ContactAdapter {
        public NameAdapter(Context context, List<DeviceServicePair> contacts) {
            super(context, contacts);
        }

        // Bold and underline the runs of the name that match the typed characters
        @Override
        protected Spannable spanText(CharSequence constraint, String text) {
            // Without typed text the name is shown plain, and a null name becomes an empty string.
            if (TextUtils.isEmpty(constraint)) {
                return new SpannableString((text == null) ? "" : text);
            }

            Spannable spanned = new SpannableString(text);
            char[] chars = text.toCharArray();
            TraceCompat.beginSection("EC:SpanDisplayName");

            // p1 walks the typed text and p2 the name. Positions lastSequence+1 through
            // currentSequence form the run of consecutive matches now open; the run is empty when
            // the two are equal.
            int cl = Character.codePointCount(constraint, 0, constraint.length());
            int tl = Character.codePointCount(chars, 0, chars.length);
            int p1 = 0, p2 = 0;
            int lastSequence = -1, currentSequence = -1;
            // Example: typed "ac" over "abc". 'a' matches at 0, so currentSequence becomes 0. 'b'
            // then mismatches, which closes the run and spans 0..1 ("a"), and both markers become
            // 1. 'c' matches at 2, and the final check spans 2..3 ("c").
            for (; p1 < cl && p2 < tl; ) {
                int cc = Character.codePointAt(constraint, p1);
                int tc = Character.codePointAt(chars, p2);
                // Alphabetic characters are lowercased on both sides, so the match ignores case.
                if (Character.isAlphabetic(cc)) {
                    cc = Character.toLowerCase(cc);
                }

                if (Character.isAlphabetic(tc)) {
                    tc = Character.toLowerCase(tc);
                }

                // Whitespace in the typed text is skipped without consuming a name character, so
                // "jo hn" highlights all of "John" as one run.
                if (Character.isWhitespace(cc)) {
                    p1++;
                    continue;
                } else if (cc == tc) {
                    ++p1;
                    ++currentSequence;
                } else {
                    if (lastSequence != currentSequence) {
                        int st =  Character.offsetByCodePoints(chars, 0, chars.length, 0, lastSequence + 1);
                        int ed =  Character.offsetByCodePoints(chars, 0, chars.length, 0, currentSequence + 1);

                        spanned.setSpan(new StyleSpan(Typeface.BOLD), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanned.setSpan(new UnderlineSpan(), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    lastSequence = currentSequence = p2;
                }
                p2++;
            }

            // Closes the run still open when the loop stops on a match, because the typed text ran
            // out or the name did.
            if (lastSequence != currentSequence) {
                int st =  Character.offsetByCodePoints(chars, 0, chars.length, 0, lastSequence + 1);
                int ed =  Character.offsetByCodePoints(chars, 0, chars.length, 0, currentSequence + 1);

                spanned.setSpan(new StyleSpan(Typeface.BOLD), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanned.setSpan(new UnderlineSpan(), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            TraceCompat.endSection();
            return spanned;
        }

        @Override
        protected String labelOf(Object obj) {
            // On a pick the display name, not the number, goes into the name box.
            return ((DeviceServicePair) obj).getContact().getDisplayName();
        }

        // Keeps the contacts whose name contains the typed characters in order
        @Override
        protected List<DeviceServicePair> filterContacts(CharSequence filter, List<DeviceServicePair> contacts) {
            // Keeps a contact when every non-whitespace typed character appears in its name in
            // order, not necessarily side by side. Example: "jn" keeps "John" (j at 0, n at 3) but
            // drops "Nick", where 'j' is never found and p1 stays 0.
            TraceCompat.beginSection("EC:filterNames");
            ArrayList<DeviceServicePair> result = new ArrayList<>(contacts.size());
            for (DeviceServicePair c : contacts) {
                char[] chars = c.getContact().getDisplayName().toCharArray();
                int cl = Character.codePointCount(filter, 0, filter.length());
                int tl = Character.codePointCount(chars, 0, chars.length);
                int p1 = 0, p2 = 0;
                // p2 advances on every non-whitespace step, matched or not, so this is a single
                // greedy left-to-right scan of the name.
                for (; p1 < cl && p2 < tl; ) {
                    int cc = Character.codePointAt(filter, p1);
                    int tc = Character.codePointAt(chars, p2);
                    if (Character.isAlphabetic(cc)) {
                        cc = Character.toLowerCase(cc);
                    }

                    if (Character.isAlphabetic(tc)) {
                        tc = Character.toLowerCase(tc);
                    }

                    if (Character.isWhitespace(cc)) {
                        p1++;
                        continue;
                    }
                    if (cc == tc) {
                        p1++;
                    }
                    p2++;
                }

                // All typed characters were consumed before the name ran out.
                if (p1 == cl /* matched */) {
                    result.add(c);
                }
            }
            TraceCompat.endSection();
            return result;
        }
    }

    /**
     * Matches typed text against phone numbers, and puts the picked contact's number into the
     * phone box.
     */
    private static class PhoneAdapter extends ContactAdapter {
        public PhoneAdapter(Context context, List<DeviceServicePair> contacts) {
            super(context, contacts);
        }

        // Bold and underline the runs of the number that match the typed characters
        @Override
        protected Spannable spanContact(CharSequence constraint, DeviceServicePair c) {
            // Without typed text, the bare number is returned without the phone type format, and a
            // missing contact or number gives an empty string.
            if (TextUtils.isEmpty(constraint)) {
                return new SpannableString((c != null && c.getNumber() != null) ? c.getNumber() : "");
            }

            // Uses the same run tracking as NameAdapter.spanText. Example: typed "912" over
            // "0912345678". '0' mismatches first, so both markers become 0. '9', '1' and '2' then
            // match and currentSequence becomes 3, and the final check spans 1..4, which is "912".
            Spannable spanned = new SpannableString(c.getNumber());

            char[] chars = c.getNumber().toCharArray();
            TraceCompat.beginSection("EC:SpanPhone");
            int cl = Character.codePointCount(constraint, 0, constraint.length());
            int tl = Character.codePointCount(chars, 0, chars.length);
            int p1 = 0, p2 = 0;
            int lastSequence = -1, currentSequence = -1;
            for (; p1 < cl && p2 < tl; ) {
                int cc = Character.codePointAt(constraint, p1);
                int tc = Character.codePointAt(chars, p2);
                if (Character.isAlphabetic(cc)) {
                    cc = Character.toLowerCase(cc);
                }

                if (Character.isAlphabetic(tc)) {
                    tc = Character.toLowerCase(tc);
                }
                if (Character.isWhitespace(cc)) {
                    p1++;
                    continue;
                } else if (cc == tc) {
                    ++p1;
                    ++currentSequence;
                } else {
                    if (lastSequence != currentSequence) {
                        int st =  Character.offsetByCodePoints(chars, 0, chars.length, 0, lastSequence + 1);
                        int ed =  Character.offsetByCodePoints(chars, 0, chars.length, 0, currentSequence + 1);

                        spanned.setSpan(new StyleSpan(Typeface.BOLD), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanned.setSpan(new UnderlineSpan(), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    lastSequence = currentSequence = p2;
                }
                p2++;
            }

            if (lastSequence != currentSequence) {
                int st = Character.offsetByCodePoints(chars, 0, chars.length, 0, lastSequence + 1);
                int ed = Character.offsetByCodePoints(chars, 0, chars.length, 0, currentSequence + 1);

                spanned.setSpan(new StyleSpan(Typeface.BOLD), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanned.setSpan(new UnderlineSpan(), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            TraceCompat.endSection();

            // Formats with the phone type as in ContactAdapter.spanContact, but around the trimmed
            // HTML of the highlighted number. The result goes back through HtmlCompat.fromHtml.
            String plainName = HtmlCompat.toHtml(spanned, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).trim();
            if (c.getType().equals(com.github.tamir7.contacts.PhoneNumber.Type.CUSTOM)) {
                if (c.getLabel() == null) {
                    return new SpannableString(HtmlCompat.fromHtml(
                        String.format(
                            Locale.getDefault(),
                            phoneTypes[com.github.tamir7.contacts.PhoneNumber.Type.UNKNOWN.ordinal()],
                            plainName
                        ), HtmlCompat.FROM_HTML_MODE_COMPACT
                    ));
                } else {
                    return new SpannableString(HtmlCompat.fromHtml(
                        String.format(
                            Locale.getDefault(),
                            phoneTypes[c.getType().ordinal()],
                            plainName,
                            c.getLabel()
                        ), HtmlCompat.FROM_HTML_MODE_COMPACT
                    ));
                }
            }

            return new SpannableString(HtmlCompat.fromHtml(
                    String.format(
                            Locale.getDefault(),
                            phoneTypes[c.getType().ordinal()],
                            plainName
                    ), HtmlCompat.FROM_HTML_MODE_COMPACT
            ));
        }

        @Override
        protected String labelOf(Object obj) {
            // On a pick the number goes into the phone box.
            return ((DeviceServicePair) obj).getNumber();
        }

        // Keeps the contacts whose number contains the typed characters in order
        @Override
        protected List<DeviceServicePair> filterContacts(CharSequence filter, List<DeviceServicePair> contacts) {
            // Uses the same in-order rule as the name filter, applied to the number. Example:
            // "0912" keeps "0912-345-678", while "0921" drops it because no '1' follows the "092".
            TraceCompat.beginSection("EC:filterPhones");
            ArrayList<DeviceServicePair> result = new ArrayList<>(contacts.size());
            for (DeviceServicePair c : contacts) {
                char[] chars = c.getNumber().toCharArray();
                int cl = Character.codePointCount(filter, 0, filter.length());
                int tl = Character.codePointCount(chars, 0, chars.length);
                int p1 = 0, p2 = 0;
                for (; p1 < cl && p2 < tl; ) {
                    int cc = Character.codePointAt(filter, p1);
                    int tc = Character.codePointAt(chars, p2);
                    if (Character.isAlphabetic(cc)) {
                        cc = Character.toLowerCase(cc);
                    }

                    if (Character.isAlphabetic(tc)) {
                        tc = Character.toLowerCase(tc);
                    }
                    if (Character.isWhitespace(cc)) {
                        p1++;
                        continue;
                    }
                    if (cc == tc) {
                        p1++;
                    }
                    p2++;
                }

                if (p1 == cl /* matched */) {
                    result.add(c);
                }
            }
            TraceCompat.endSection();
            return result;
        }
    }

    private String deviceName;

    /**
     * The name box already holds the picked name via labelOf; this copies that contact's number
     * into the phone box. pos indexes the filtered list.
     */
    public void onNameSelected(AdapterView<?> parent, View view, int pos, long id) {
        binding.phoneInput.setText(nameAdapter.getContact(pos).getNumber());
    }

    /**
     * Mirror of onNameSelected: the picked number is already in the phone box, and this fills in
     * the contact's display name.
     */
    public void onPhoneSelected(AdapterView<?> parent, View view, int pos, long id) {
        binding.nameInput.setText(phoneAdapter.getContact(pos).getContact().getDisplayName());
    }

    /**
     * Also used as the permission-denied callback with a null view, which ends the screen without
     * a result.
     */
    public void onCancelClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_emergency_contact);
        binding.setActivity(this);

        setSupportActionBar(binding.toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The action bar comes from the toolbar set on the line above; the assertion stops here if
        // there is none.
        Assert.assertNotNull(actionBar);

        final String action = intent.getAction();
        actionBar.setTitle(R.string.app_name);
        actionBar.setDisplayShowTitleEnabled(true);

        // An EDIT action, compared case-insensitively, loads an existing contact from extras; any
        // other action starts a new one.
        if (action != null && action.equalsIgnoreCase(Intent.ACTION_EDIT)) {
            actionBar.setSubtitle(R.string.label_emergency_contact_edit);
            // An edit intent without an id gets the current time, just like a new contact.
            contactId = intent.getLongExtra(
                "contact_id", new Date().getTime()
            );
            binding.nameInput.setText(intent.getStringExtra("contact_name"));
            binding.phoneInput.setText(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            binding.messageInput.setText(intent.getStringExtra("messages"));
            // An empty or missing message is replaced by the default message format string.
            if (TextUtils.isEmpty(binding.messageInput.getText())) {
                binding.messageInput.setText(getString(R.string.emergency_contact_message_format));
            }

            Log.d("EContactActivity", "onCreate(): EDIT - id = " + contactId);
        } else {
            contactId = new Date().getTime();
            actionBar.setSubtitle(R.string.label_emergency_contact_add);
        }

        // The device name is inserted into the test SMS text and hint in onTestClicked.
        deviceName = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME");

        // Both adapters start with no list, so the dropdowns stay empty until the loader delivers
        // after the permission grant.
        nameAdapter = new NameAdapter(this, null);
        phoneAdapter = new PhoneAdapter(this, null);
        binding.nameInput.setAdapter(nameAdapter);
        binding.phoneInput.setAdapter(phoneAdapter);
        binding.nameInput.setOnItemClickListener(this::onNameSelected);
        binding.phoneInput.setOnItemClickListener(this::onPhoneSelected);
        // Reformats the phone box as the user types; the formatted text is what gets saved and
        // used for the test send.
        binding.phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        final SmsManager smsManager = SmsManager.getDefault();
        binding.messageInput.setBackgroundColor(getResources().getColor(R.color.colorBackground_interleave_1));
        binding.messageInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // divideMessage splits the text into parts that each fit one SMS. More than one
                // part sets an error showing the count; a text split into 3 parts shows 3.
                final ArrayList<String> texts = smsManager.divideMessage(binding.messageInput.getText().toString());
                if (texts.size() > 1) {
                    binding.messageInput.setError(
                        getString(R.string.emergency_contact_text_too_long, texts.size()),
                        getDrawable(R.drawable.ic_menu_alert_outline)
                    );
                } else {
                    binding.messageInput.setError(null);
                }
            }
        });

        // Applies the pending binding values now rather than at the next frame.
        binding.executePendingBindings();

        // Marks the name box while it is empty; save and test read getError to decide whether to
        // go on.
        TextWatcher nameTracker = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                binding.nameInput.setError(
                    TextUtils.isEmpty(s) ?
                        getString(R.string.emergency_contact_error_name) : null
                );
            }
        };

        // The phone box is clear of error only when its whole text matches Patterns.PHONE.
        TextWatcher phoneTracker = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Matcher matcher = Patterns.PHONE.matcher(s.toString());
                binding.phoneInput.setError(
                    matcher.matches() ?
                        null :
                        getString(R.string.emergency_contact_error_phone)
                );
            }
        };

        binding.nameInput.addTextChangedListener(nameTracker);
        binding.phoneInput.addTextChangedListener(phoneTracker);

        // Runs both checks once, so prefilled or empty fields carry their marks before any typing;
        // a new contact starts with both errors set.
        nameTracker.afterTextChanged(binding.nameInput.getText());
        phoneTracker.afterTextChanged(binding.phoneInput.getText());

        // Gets the sent result of each test SMS part; it is unregistered in onDestroy, so its
        // lifetime matches the activity's.
        registerReceiver(testSentReceiver, new IntentFilter("tw.com.telnotor.smartwatch.foxter.action.TEST_SMS_SENT"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(testSentReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reached through the SINGLE_TOP delivery PendingIntents built in onTestClicked, one per
        // message part, and from testSentReceiver for each part sent. Each status cancels the
        // pending failure and reset timers, sets the label, then restarts the color fade.
        switch (intent.getAction()) {
            // A sent report schedules no reset, so the "sent" label stays until a delivery report
            // or a failure replaces it.
            case "tw.com.telnotor.smartwatch.foxter.action.TEST_SMS_SENT":
                binding.testButton.removeCallbacks(testFailedRunnable);
                binding.testButton.removeCallbacks(testResetRunnable);
                binding.testButton.setText(R.string.sms_test_sent);
                getColorAnimator().cancel();
                binding.testButton.setBackgroundColor(android.support.v4.content.res.ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
                getColorAnimator().start();
                break;
            // A delivery report also queues the label reset for 5000 ms later.
            case "tw.com.telnotor.smartwatch.foxter.action.TEST_SMS_DELIVERY":
                binding.testButton.removeCallbacks(testFailedRunnable);
                binding.testButton.removeCallbacks(testResetRunnable);
                binding.testButton.setText(R.string.sms_test_delivered);
                getColorAnimator().cancel();
                binding.testButton.setBackgroundColor(android.support.v4.content.res.ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
                getColorAnimator().start();

                binding.testButton.postOnAnimationDelayed(testResetRunnable, 5000);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1024 is the request code used in onStart; any other code goes to the base class.
        if (requestCode != 1024) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (PermissionUtils.allGranted(grantResults)) {
            // Loader id 64 is the one destroyed in onStop; initLoader reuses a live loader with
            // that id instead of starting another.
            getSupportLoaderManager().initLoader(
                64,
                null,
                new android.support.v4.app.LoaderManager.LoaderCallbacks<List<DeviceServicePair>>() {
                    @Override
                    public android.support.v4.content.Loader<List<DeviceServicePair>> onCreateLoader(int id, Bundle args) {
                        // Queries contacts that have a phone number and loads only the id, name,
                        // photo, number and number type fields.
                        return new DeviceListLoader(
                            EmergencyContactActivity.this,
                            com.github.tamir7.contacts.Contacts.getQuery().hasPhoneNumber()
                                    .include(
                                            com.github.tamir7.contacts.Contact.Field.ContactId,
                                            com.github.tamir7.contacts.Contact.Field.DisplayName,
                                            com.github.tamir7.contacts.Contact.Field.PhotoUri,
                                            com.github.tamir7.contacts.Contact.Field.PhoneNumber,
                                            com.github.tamir7.contacts.Contact.Field.PhoneType
                                    )
                        );
                    }

                    @Override
                    public void onLoaderReset(android.support.v4.content.Loader<List<DeviceServicePair>> loader) {
                        // Clears both dropdowns when the loader's data is released.
                        nameAdapter.setContacts(null);
                        phoneAdapter.setContacts(null);
                    }

                    @Override
                    public void onLoadFinished(android.support.v4.content.Loader<List<DeviceServicePair>> loader, List<DeviceServicePair> data) {
                        // Both adapters get the same list; each one refilters it with its own
                        // typed text.
                        nameAdapter.setContacts(data);
                        phoneAdapter.setContacts(data);
                    }
                }
            );
            return;
        }
        // Permission refused: the dialog's callback calls onCancelClicked, which finishes with
        // RESULT_CANCELED.
        PermissionUtils.showPermissionDialog(
            this, R.string.request_permission_title, R.string.request_permission_emergency_contacts,
            dialog -> onCancelClicked(null)
        ).show();
    }

    /**
     * Uses the same checks as onTestClicked. The result extras use the keys onCreate reads in edit
     * mode, so the caller can send them back for a later edit.
     */
    public void onSaveClicked(View view) {
        if (binding.nameInput.getError() != null) {
            binding.nameInput.requestFocus();
            return;
        }
        if (binding.phoneInput.getError() != null) {
            binding.phoneInput.requestFocus();
            return;
        }

        Intent data = new Intent();

        data.putExtra("contact_id", contactId);
        data.putExtra("contact_name", textOf(binding.nameInput.getText()));
        data.putExtra(Intent.EXTRA_PHONE_NUMBER, textOf(binding.phoneInput.getText()));
        data.putExtra("messages", textOf(binding.messageInput.getText()));

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requested on every start because onStop destroys the loader, so contacts are loaded
        // again after a restart.
        checkAndRequestPermissions(Permissions.CONTACTS_SMS, 1024);
    }

    @Override
    protected void onStop() {
        getSupportLoaderManager().destroyLoader(64);
        super.onStop();
    }

    /**
     * Opens a dialog to send a test SMS to the entered contact. It shows the name and number as
     * typed, with a message prefilled from the device name.
     */
    public void onTestClicked(View view) {
        if (binding.nameInput.getError() != null) {
            binding.nameInput.requestFocus();
            return;
        }
        if (binding.phoneInput.getError() != null) {
            binding.phoneInput.requestFocus();
            return;
        }

        // The dialog has no parent view, so its layout is inflated with null and attached through
        // setView below.
        DialogSmsTestBinding dialogBinding = DialogSmsTestBinding.inflate(getLayoutInflater(), null, false);
        dialogBinding.itemContact.labelName.setText(binding.nameInput.getText());
        dialogBinding.itemContact.labelPhone.setText(binding.phoneInput.getText());

        dialogBinding.layoutMessage.setHint(getString(R.string.sms_test_message_hint, deviceName));
        dialogBinding.textMessage.setText(getString(R.string.sms_test_message_format, deviceName));
        // Place the cursor at the end of the message on focus
        dialogBinding.textMessage.setOnFocusChangeListener(
            (v, hasFocus) -> dialogBinding.textMessage.setSelection(dialogBinding.textMessage.length())
        );
        // When the message is cleared, the default text returns as a hint; the send step then uses
        // that hint as the message.
        dialogBinding.textMessage.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                dialogBinding.textMessage.setHint(
                    s.length() == 0 ?
                        getString(R.string.sms_test_message_format, deviceName) :
                        null
                );
            }
        });

        new android.support.v7.app.AlertDialog.Builder(this, R.style.AppTheme_Dialog)
            .setTitle(R.string.sms_test_label)
                .setView(dialogBinding.getRoot())
            .setPositiveButton(R.string.button_send, (dialog, which) -> {
                SmsManager smsManager = SmsManager.getDefault();

                final String message = dialogBinding.textMessage.getText().toString();
                // The number is read from the dialog label, which holds the phone box text as
                // formatted.
                final String phoneNumber = dialogBinding.itemContact.labelPhone.getText().toString();
                final ArrayList<String> texts = smsManager.divideMessage(
                    TextUtils.isEmpty(message) ? String.valueOf(dialogBinding.textMessage.getHint()) : message
                );
                // Each part needs its own sent and delivery PendingIntent, in the same order as
                // the parts.
                final ArrayList<PendingIntent> sentIntents = new ArrayList<>(texts.size());
                final ArrayList<PendingIntent> deliverIntents = new ArrayList<>(texts.size());

                for (String text : texts) {
                    // Setting the package limits the sent broadcast to this app, where
                    // testSentReceiver picks it up.
                    Intent sentIntent = new Intent().setPackage(getPackageName());
                    sentIntent.setAction("tw.com.telnotor.smartwatch.foxter.action.TEST_SMS_SENT");
                    sentIntent.putExtra("phone", phoneNumber);
                    sentIntent.putExtra("msg", text);
                    sentIntent.putExtra("time", new Date().toString());
                    // The intents of one send differ only in their extras, which PendingIntent
                    // matching ignores. With a shared request code, FLAG_UPDATE_CURRENT would
                    // return one PendingIntent carrying the last part's extras, so each part gets
                    // a fresh code.
                    sentIntents.add(PendingIntent.getBroadcast(
                        this,
                        nextRequestCode(),
                        sentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

                    // SINGLE_TOP delivers the report to onNewIntent of the activity on top instead
                    // of starting a new instance.
                    Intent deliverIntent = new Intent(this, EmergencyContactActivity.class);
                    deliverIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    deliverIntent.setAction("tw.com.telnotor.smartwatch.foxter.action.TEST_SMS_DELIVERY");
                    deliverIntent.putExtra("phone", phoneNumber);
                    deliverIntent.putExtra("msg", text);
                    deliverIntent.putExtra("time", new Date().toString());
                    deliverIntents.add(PendingIntent.getActivity(
                        this,
                        nextRequestCode(),
                        deliverIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                }
                // A null service center address lets SmsManager use the default one.
                smsManager.sendMultipartTextMessage(
                    phoneNumber,
                    null,
                    texts,
                    sentIntents,
                    deliverIntents);

                // If neither a sent nor a delivery report arrives within 15 seconds,
                // testFailedRunnable marks the test as failed on the test button.
                binding.testButton.postOnAnimationDelayed(testFailedRunnable, 15000);
            })
            .setNegativeButton(R.string.button_cancel,
                (dialog, which) -> Toast.makeText(this, R.string.sms_test_canceled, Toast.LENGTH_LONG).show())
            .show();
    }

    /**
     * Gets the sent status of each test SMS part. Only a broadcast carries the send's result code:
     * a part that went out is shown as sent through onNewIntent, any other code as failed at once.
     */
    private final BroadcastReceiver testSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On RESULT_OK the sent intent is handled through onNewIntent, like a delivery report.
            // Any other code cancels both timers and marks the test failed at once.
            if (getResultCode() == RESULT_OK) {
                onNewIntent(intent);
            } else {
                binding.testButton.removeCallbacks(testFailedRunnable);
                binding.testButton.removeCallbacks(testResetRunnable);
                testFailedRunnable.run();
            }
        }
    };

    /**
     * Shows "failed" and replays the fade. It runs 15 s after a send unless a report cancels it
     * first, or immediately from the receiver on a send error.
     */
    private final Runnable testFailedRunnable = () -> {
        binding.testButton.setText(R.string.sms_test_failed);
        getColorAnimator().cancel();
        binding.testButton.setBackgroundColor(android.support.v4.content.res.ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
        getColorAnimator().start();
    };

    /**
     * Runs 5 s after a delivery report. It stops the fade, drops any pending failure timer and
     * restores the test label; the background keeps whatever color the fade had reached.
     */
    private final Runnable testResetRunnable = () -> {
        getColorAnimator().cancel();
        binding.testButton.removeCallbacks(testFailedRunnable);
        binding.testButton.setText(R.string.emergency_contact_button_test);
    };
}
