/*
 * Html.fromHtml tag handler that styles custom tags: monospace or code text gets a monospace
 * typeface, and spoiler or s text gets a clickable SpoilerSpan. Opening tags drop a marker span,
 * and closing tags find that marker through getLast and replace it with the final span.
 */
package com.ixnenor.gameflux;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.TypefaceSpan;
import android.view.View;

import org.xml.sax.XMLReader;

/**
 * Handles monospace/code and spoiler/s tags, matched case-insensitively. Each opening tag leaves a
 * zero-length SPAN_MARK_MARK marker at the current end; the closing tag removes that marker and
 * covers from it to the end.
 */
public class HtmlTagHandler implements Html.TagHandler {
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if(tag.equalsIgnoreCase("monospace") || tag.equalsIgnoreCase("code"))
        {
            if (opening) {
                output.setSpan(new TypefaceSpan("monospace"), output.length(), output.length(),  Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, TypefaceSpan.class);
                int where = output.getSpanStart(obj);
                output.removeSpan(obj);

                // The replacement span has flags 0, so getLast never picks it up again as an open
                // marker.
                output.setSpan(new TypefaceSpan("monospace"), where, output.length(), 0);
            }
        }
        else if(tag.equalsIgnoreCase("spoiler") || tag.equalsIgnoreCase("s"))
        {
            // A fresh span is built on every call; its click changes the span's background and
            // then runs SpoilerSpan's own click handling.
            SpoilerSpan span = new SpoilerSpan(1, "", 0) {
                @Override
                public void onClick(View widget) {
                    changeSpanBgColor(widget);
                    super.onClick(widget);
                }
            };
            if (opening) {
                output.setSpan(span, output.length(), output.length(), Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, SpoilerSpan.class );
                int where = output.getSpanStart( obj );
                output.removeSpan( obj );

                output.setSpan(span, where, output.length(), 0);
            }
        }
    }

    /**
     * Returns a span of the given kind that is still a SPAN_MARK_MARK marker, or null when none
     * exists.
     */
    private Object getLast(Editable text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);

        if (objs.length == 0) {
            return null;
        } else {
            // Scans from the end of the array, so a closing tag takes the last open marker in it,
            // which keeps nested tags of the same kind paired.
            for (int i = objs.length; i > 0; i--) {
                if (text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
                    return objs[i-1];
                }
            }
            return null;
        }
    }
}
