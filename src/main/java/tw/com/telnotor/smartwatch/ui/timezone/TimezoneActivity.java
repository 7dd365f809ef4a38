/*
 * Lets the user pick a time zone from a searchable, alphabetically sorted list and returns the
 * chosen ID to the caller in a "timezone" extra with RESULT_OK. A static block builds a
 * raw-offset-to-map-image table and the sorted ID list once per process. Typing in the search box
 * runs a case-insensitive subsequence match over every ID, caches each result list by its exact
 * filter text, and hands the list to the adapter. The adapter keeps the selection both as an ID
 * and as a position, so after each filter change the position is looked up again from the ID. Each
 * row shows the offset, the ID with matched letters in bold and underlined, and a map for the
 * selected offset.
 */
package tw.com.telnotor.smartwatch.ui.timezone;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.os.TraceCompat;
import android.support.v4.text.HtmlCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import tw.com.telnotor.smartwatch.binding.ActivityTimezoneBinding;
import tw.com.telnotor.smartwatch.helpers.SimpleTextWatcher;
import tw.com.telnotor.smartwatch.foxter.R;

/**
 * Picks a zone and reports it back; `onCreate` sets RESULT_CANCELED first, so any exit other than
 * `onApplyClicked` reports a cancel.
 */
public class TimezoneActivity extends AppCompatActivity {
    /** Raw offset -> map drawable */
    private static final SparseIntArray offsetDrawables = new SparseIntArray();
    /** All zone IDs, except the Etc* and GMT* zones */
    private static final ArrayList<String> allZoneIds;

    static {
        // Keys are raw UTC offsets in milliseconds; for example 19800000 ms is 5.5 hours, which
        // maps to tz_p0530. Offsets with no dedicated map use tz_free.
        offsetDrawables.put(-43200000, R.drawable.tz_free);
        offsetDrawables.put(-39600000, R.drawable.tz_free);
        offsetDrawables.put(-36000000, R.drawable.tz_free);
        offsetDrawables.put(-34200000, R.drawable.tz_free);
        offsetDrawables.put(-32400000, R.drawable.tz_m0900);
        offsetDrawables.put(-28800000, R.drawable.tz_m0800);
        offsetDrawables.put(-25200000, R.drawable.tz_m0700);
        offsetDrawables.put(-21600000, R.drawable.tz_m0600);
        offsetDrawables.put(-18000000, R.drawable.tz_m0500);
        offsetDrawables.put(-16200000, R.drawable.tz_free);
        offsetDrawables.put(-14400000, R.drawable.tz_m0400);
        offsetDrawables.put(-12600000, R.drawable.tz_free);
        offsetDrawables.put(-10800000, R.drawable.tz_m0300);
        offsetDrawables.put(-7200000, R.drawable.tz_free);
        offsetDrawables.put(-3600000, R.drawable.tz_m0100);
        offsetDrawables.put(0, R.drawable.tz_0000);
        offsetDrawables.put(3600000, R.drawable.tz_p0100);
        offsetDrawables.put(7200000, R.drawable.tz_p0200);
        offsetDrawables.put(10800000, R.drawable.tz_p0300);
        offsetDrawables.put(12600000, R.drawable.tz_free);
        offsetDrawables.put(14400000, R.drawable.tz_p0400);
        offsetDrawables.put(16200000, R.drawable.tz_free);
        offsetDrawables.put(18000000, R.drawable.tz_p0500);
        offsetDrawables.put(19800000, R.drawable.tz_p0530);
        offsetDrawables.put(20700000, R.drawable.tz_free);
        offsetDrawables.put(21600000, R.drawable.tz_p0600);
        offsetDrawables.put(23400000, R.drawable.tz_p0630);
        offsetDrawables.put(25200000, R.drawable.tz_p0700);
        offsetDrawables.put(28800000, R.drawable.tz_p0800);
        offsetDrawables.put(30600000, R.drawable.tz_free);
        offsetDrawables.put(31500000, R.drawable.tz_free);
        offsetDrawables.put(32400000, R.drawable.tz_p0900);
        offsetDrawables.put(34200000, R.drawable.tz_p0930);
        offsetDrawables.put(36000000, R.drawable.tz_p1000);
        offsetDrawables.put(37800000, R.drawable.tz_free);
        offsetDrawables.put(39600000, R.drawable.tz_p1100);
        offsetDrawables.put(41400000, R.drawable.tz_free);
        offsetDrawables.put(43200000, R.drawable.tz_p1200);
        offsetDrawables.put(45900000, R.drawable.tz_free);
        offsetDrawables.put(46800000, R.drawable.tz_free);
        offsetDrawables.put(50400000, R.drawable.tz_free);

        // Lexicographic sort; adapter positions index into this order, and the unfiltered adapter
        // shares this same list instance.
        final String[] allIds = TimeZone.getAvailableIDs();
        allZoneIds = new ArrayList<>(allIds.length);
        for (final String id : allIds) {
            if (!id.startsWith("Etc") && !id.startsWith("GMT")) {
                allZoneIds.add(id);
            }
        }

        Collections.sort(allZoneIds);
    }

    /**
     * Size is counted in zone IDs rather than entries, because `sizeOf` returns each list's
     * length. The cap is therefore ten full lists' worth of IDs, and an empty result costs nothing
     * against it.
     */
    private final LruCache<String, ArrayList<String>> filterCache =
            new LruCache<String, ArrayList<String>>(allZoneIds.size() * 10) {
                @Override
                protected int sizeOf(String key, ArrayList<String> value) {
                    return value.size();
                }
            };
    private ActivityTimezoneBinding binding;
    private TimezoneAdapter adapter;

    /**
     * Wired through the data-binding layout via `setActivity`; collapses the app bar with
     * animation to hide the map.
     */
    public void collapseTheMap(final View view) {
        binding.appBarLayout.setExpanded(false, true);
    }

    public void onApplyClicked(final View view) {
        final Intent i = new Intent();
        // This can be null when the selected zone is filtered out of the visible list, because
        // `getSelectedZoneId` reads from the current filtered list.
        i.putExtra("timezone", adapter.getSelectedZoneId());
        setResult(RESULT_OK, i);

        finish();
    }

    public void onCancelClicked(final View view) {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_timezone);
        binding.setActivity(this);
        // Sets the default result so that back, up or `onCancelClicked` all report a cancel
        // without an extra.
        setResult(RESULT_CANCELED);
        setSupportActionBar(binding.toolbar);

        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(R.string.app_name);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }


        // The adapter must be assigned here before `selectZone` is called below.
        binding.locationsList.setAdapter(adapter = new TimezoneAdapter(this));
        binding.locationsList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        final Intent intent = getIntent();
        if (intent != null) {
            final String timezone = intent.getStringExtra("timezone");
            if (timezone == null) {
                // With no preselected zone, `selectZone(null)` further down finds no match and
                // returns -1.
                binding.mapImage.setImageResource(R.drawable.tz_free);
            } else {
                // `TimeZone.getTimeZone` falls back to GMT for an unknown ID, so an unrecognised
                // extra shows the zero-offset map.
                final TimeZone tz = TimeZone.getTimeZone(timezone);
                binding.mapImage.setImageResource(offsetDrawables.get(tz.getRawOffset()));
            }
            // Scrolls the preselected row into view, using the position `selectZone` found in the
            // full list.
            binding.locationsList.scrollToPosition(adapter.selectZone(timezone));

            if (actionbar != null) {
                // Replaces the app name title set above with the caller's "title" extra.
                actionbar.setTitle(intent.getStringExtra("title"));
            }
        }

        binding.searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                if (TextUtils.isEmpty(editable)) {
                    // Clearing the box restores the full list with no highlighting and skips the
                    // cache.
                    adapter.applyFilter(null, allZoneIds);
                } else {
                    // Cache keys are the exact text, so "Ab" and "ab" are cached separately even
                    // though matching ignores case.
                    ArrayList<String> list = filterCache.get(editable.toString());
                    if (list != null) {
                        adapter.applyFilter(editable, list);
                    } else {
                        // Trace markers make this filtering loop visible in a systrace capture.
                        TraceCompat.beginSection("EC:filterPhones");
                        list = new ArrayList<>(allZoneIds.size());

                        for (final String id : allZoneIds) {
                            final char[] phoneChars = id.toCharArray();
                            int index = 0;
                            int searchIndex = 0;

                            // Both counts are in code points, not chars.
                            final int charCount =
                                    Character.codePointCount(editable, 0, editable.length());
                            final int labelCount =
                                    Character.codePointCount(phoneChars, 0, phoneChars.length);
                            // Keep IDs containing the filter as a case-insensitive subsequence,
                            // whitespace in the filter is skipped
                            while (index < charCount && searchIndex < labelCount) {
                                int ca = Character.codePointAt(editable, index);
                                int la = Character.codePointAt(phoneChars, searchIndex);
                                if (Character.isAlphabetic(ca)) {
                                    ca = Character.toLowerCase(ca);
                                }
                                if (Character.isAlphabetic(la)) {
                                    la = Character.toLowerCase(la);
                                }
                                // Whitespace in the filter is consumed without advancing through
                                // the ID. For example, "new y" keeps "America/New_York": n, e and
                                // w match in "New", the space is skipped, and y matches in "York".
                                if (Character.isWhitespace(ca)) {
                                    ++index;
                                    continue;
                                } else if (ca == la) {
                                    ++index;
                                }

                                // The ID always advances, so a filter letter that never appears in
                                // the rest of the ID stops the loop before the filter is used up.
                                ++searchIndex;
                            }

                            // An ID is kept only if every filter code point was consumed; trailing
                            // whitespace counts as consumed because it is skipped.
                            if (index == charCount) {
                                list.add(id);
                            }
                        }
                        TraceCompat.endSection();
                        // The same list object is both cached and shown by the adapter, so neither
                        // side may modify it.
                        filterCache.put(editable.toString(), list);
                        adapter.applyFilter(editable, list);
                    }
                }
            }
        });
    }

    /**
     * Holds a reference to the list currently shown, which is either `allZoneIds` or a cached
     * filter result, plus the filter text used for highlighting. It tracks the selection as both
     * `selectedZoneId` and `selectedPosition`, and `selectedPosition` is -1 when the selected ID
     * is not in the current list.
     */
    public class TimezoneAdapter extends RecyclerView.Adapter<TimezoneAdapter.TimezoneViewHolder> {
        /**
         * * Selectable background
         */
        private final int selectableBackground;
        /** Interleave color */
        private final int interleaveColor;
        /**
         * * Filter text
         */
        private CharSequence filterText;
        /**
         * * Zone IDs
         */
        private ArrayList<String> zoneIds;
        /**
         * * Selected zone ID
         */
        private String selectedZoneId = "";
        /** Selected position */
        private int selectedPosition = -1;

        public TimezoneAdapter(final Context context) {
            final TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, false);
            // Starts with the shared full list, so `selectZone` can be called immediately after
            // construction.
            zoneIds = allZoneIds;
            selectableBackground = value.resourceId;
            interleaveColor = R.color.colorBackground_interleave_1;
            // Stable IDs come from `getItemId`, which hashes each zone ID string.
            setHasStableIds(true);
        }

        private void applyFilter(final CharSequence filter, final ArrayList<String> zoneIds) {
            filterText = filter;
            this.zoneIds = zoneIds;
            // Finds the selection again by ID in the new list; it becomes -1 if the filter hides
            // it, and becomes valid again once a later filter shows it.
            selectedPosition = this.zoneIds.indexOf(selectedZoneId);
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return zoneIds.size();
        }

        /**
         * Stores the ID even when it is not found, then returns the position (or -1) so the caller
         * can scroll to it.
         */
        public int selectZone(final String zoneId) {
            this.selectedZoneId = zoneId;
            this.selectedPosition = this.zoneIds.indexOf(zoneId);
            return selectedPosition;
        }

        @Override
        public TimezoneViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new TimezoneViewHolder(
                    inflater.inflate(R.layout.item_timezone_location, parent, false));
        }

        /**
         * Mirrors the filter loop but records runs of consecutive matches. `spanStartIndex` is the
         * code-point index just before a run and `spanEndIndex` is its last matched index, so
         * equal values mean an empty run. Example with filter "ny" on "America/New_York": N at
         * index 8 matches (start 7, end 8), then e fails, closing span [8,9). Y at 12 matches
         * (start 11, end 12), the filter runs out, and the post-loop block closes span [12,13).
         */
        Spannable highlightMatch(final CharSequence filter, final String zoneId) {
            if (TextUtils.isEmpty(filter)) {
                // A null ID is only tolerated when there is no filter; below, `SpannableString`
                // and `toCharArray` need a non-null ID.
                return new SpannableString(zoneId == null ? "" : zoneId);
            }

            final SpannableString spanned = new SpannableString(zoneId);
            final char[] phoneChars = zoneId.toCharArray();

            TraceCompat.beginSection("EC:SpanDisplayName");
            final int filterLength = Character.codePointCount(filter, 0, filter.length());
            final int labelLength = Character.codePointCount(phoneChars, 0, phoneChars.length);
            int filterIndex = 0, labelIndex = 0;
            // Starting at -1 lets a match at label index 0 form the run [0,1).
            int spanStartIndex = -1;
            int spanEndIndex = -1;
            // Bold and underline each run of matched characters
            while (filterIndex < filterLength && labelIndex < labelLength) {
                int fDigit = Character.codePointAt(filter, filterIndex);
                int lDigit = Character.codePointAt(phoneChars, labelIndex);
                if (Character.isAlphabetic(fDigit)) {
                    fDigit = Character.toLowerCase(fDigit);
                }
                if (Character.isAlphabetic(lDigit)) {
                    lDigit = Character.toLowerCase(lDigit);
                }
                if (Character.isWhitespace(fDigit)) {
                    ++filterIndex;
                    continue;
                } else if (fDigit == lDigit) {
                    ++spanEndIndex;
                    ++filterIndex;
                } else {
                    // On a mismatch, any pending run is closed, then both markers reset to the
                    // current index so the next match starts a fresh run.
                    if (spanStartIndex != spanEndIndex) {
                        // Run bounds are counted in code points and converted to char offsets here
                        // before spans are applied.
                        final int startIndex = Character.offsetByCodePoints(phoneChars, 0,
                                phoneChars.length, 0, spanStartIndex + 1);
                        final int endIndex = Character.offsetByCodePoints(phoneChars, 0,
                                phoneChars.length, 0, spanEndIndex + 1);
                        spanned.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanned.setSpan(new UnderlineSpan(), startIndex, endIndex,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    spanEndIndex = spanStartIndex = labelIndex;
                }

                ++labelIndex;
            }
            // Closes a run that was still open when the filter or the ID ran out.
            if (spanStartIndex != spanEndIndex) {
                final int startIndex = Character.offsetByCodePoints(phoneChars, 0,
                        phoneChars.length, 0, spanStartIndex + 1);
                final int endIndex = Character.offsetByCodePoints(phoneChars, 0,
                        phoneChars.length, 0, spanEndIndex + 1);
                spanned.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanned.setSpan(new UnderlineSpan(), startIndex, endIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TraceCompat.endSection();

            return spanned;
        }

        @Override
        public void onViewRecycled(final TimezoneViewHolder viewHolder) {
            // Detaches the holder as click listener so a recycled view cannot trigger a selection
            // until it is bound again.
            viewHolder.itemView.setOnClickListener(null);
        }

        @Override
        public void onBindViewHolder(final TimezoneViewHolder viewHolder, final int adapterPosition) {
            final String zoneId = zoneIds.get(adapterPosition);
            final TimeZone tz = TimeZone.getTimeZone(zoneId);
            // Uses the raw offset, which excludes daylight saving. `toHours` truncates toward
            // zero: 19800000 gives 5 hours and 330-300=30 minutes, so "(GMT+5:30)". -12600000
            // gives -3 hours and abs(-210+180)=30 minutes, so "(GMT-3:30)", because the negative
            // sign comes from `%d`.
            final long offsetHours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
            final long offsetMinutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) -
                    TimeUnit.HOURS.toMinutes(offsetHours));
            String id = HtmlCompat.toHtml(highlightMatch(filterText, zoneId), HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
            // `toHtml` wraps the text in a paragraph tag; this strips the outer tags and keeps the
            // inner b/u markup and escaped text for `fromHtml` to parse below.
            id = id.substring(id.indexOf('>') + 1, id.lastIndexOf('<'));
            // A zero offset takes the second format, giving "(GMT0:00)".
            final String label = String.format(offsetHours > 0 ? "(GMT+%d:%02d) %s" : "(GMT%d:%02d) %s", offsetHours, offsetMinutes, id);

            viewHolder.label.setText(HtmlCompat.fromHtml(label, HtmlCompat.FROM_HTML_MODE_COMPACT));
            viewHolder.itemView.setOnClickListener(viewHolder);
            // The selected row gets the interleave color and selected state. Every other row has
            // both reset explicitly, because recycled views keep whatever was set on them before.
            if (selectedPosition == adapterPosition) {
                viewHolder.itemView.setBackgroundResource(interleaveColor);
                viewHolder.itemView.setSelected(true);
            } else {
                viewHolder.itemView.setBackgroundResource(selectableBackground);
                viewHolder.itemView.setSelected(false);
            }
        }

        @Override
        public long getItemId(final int i) {
            return zoneIds.get(i).hashCode();
        }

        public String getSelectedZoneId() {
            // Returns null when there is no selection or when the current filter hides it.
            if (selectedPosition == -1) return null;
            return zoneIds.get(selectedPosition);
        }

        public class TimezoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /** Zone label */
            final TextView label;

            public TimezoneViewHolder(final View view) {
                super(view);
                // The item layout must contain a TextView with android.R.id.text1.
                this.label = view.findViewById(android.R.id.text1);
            }

            @Override
            public void onClick(final View v) {
                // A tap between a filter change and the next layout has no position yet; it is dropped.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
                binding.appBarLayout.setExpanded(true, true);

                final int oldSelectedPosition = selectedPosition;
                selectedPosition = getAdapterPosition();
                selectedZoneId = zoneIds.get(selectedPosition);
                // Redraws both the old and the new row so only one shows as selected.
                TimezoneAdapter.this.notifyItemChanged(oldSelectedPosition);
                TimezoneAdapter.this.notifyItemChanged(selectedPosition);

                // Unlike `onCreate`, this lookup falls back to tz_free for offsets that are not in
                // the table.
                binding.mapImage.setImageResource(offsetDrawables.get(
                        TimeZone.getTimeZone(selectedZoneId).getRawOffset(), R.drawable.tz_free));

                // Scroll further when the selection lies well below the top of the list
                final LinearLayoutManager layoutManager = (LinearLayoutManager) binding.locationsList.getLayoutManager();
                final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                final int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Scrolls only when the tapped row is more than two rows below the first visible
                // one, aiming one screen past it. Example: visible rows 10 to 17, tap row 15
                // (15-10=5>2), target 15+17-10=22. Bringing row 22 into view moves row 15 to
                // roughly the top. The target is clamped to the range 0 to `getItemCount()`.
                if (selectedPosition - firstVisibleItem > 2) {
                    binding.locationsList.smoothScrollToPosition(
                            Math.min(Math.max(0, selectedPosition + lastVisibleItem - firstVisibleItem), TimezoneAdapter.this.getItemCount()));
                }
            }
        }

    }
}
