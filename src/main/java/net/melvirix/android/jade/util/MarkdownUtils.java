/*
 * Parses markdown with one shared commonmark parser, then walks the node tree with SpanVisitor,
 * which appends all text to a single SpannableStringBuilder. A styled node records the builder's
 * length, visits its children, then spans from that start to the new end. Block nodes append line
 * breaks: one newline to end the block, plus a blank line before a following sibling unless the
 * block sits in a list item. Trailing newlines are trimmed at the end. Nodes with no override
 * here, such as block quotes, fall back to AbstractVisitor, which just visits their children.
 */
package net.melvirix.android.jade.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

/**
 * Turns markdown into Android spans: bold, italic, links (URLSpan, so LinkMovementMethod can click
 * them), headings, paragraphs and list items. Parsing is done by commonmark.
 */
public class MarkdownUtils {

    /**
     * Indexed by heading level minus one, so a level-1 heading is twice the normal size and level
     * 6 is 0.67 times.
     */
    private static final float[] HEADING_SIZES = {2f, 1.5f, 1.17f, 1f, 0.83f, 0.67f};

    private static final Parser sParser = Parser.builder().build();

    public static void applyMarkdown(TextView textView, String markdown) {
        textView.setText(parseMarkdownToSpan(markdown));
    }

    /**
     * A null markdown gives an empty text.
     */
    public static CharSequence parseMarkdownToSpan(String markdown) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if(markdown == null) return builder;
        // accept dispatches each node to the matching visit method below.
        sParser.parse(markdown).accept(new SpanVisitor(builder));
        // Blocks each end with a line break; the last one is not shown.
        while(builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            // For a single paragraph "Hi" the builder holds "Hi\n", with no blank line since there
            // is no next block; trimming leaves "Hi".
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder;
    }

    private static class SpanVisitor extends AbstractVisitor {

        private final SpannableStringBuilder mBuilder;

        SpanVisitor(SpannableStringBuilder builder) {
            mBuilder = builder;
        }

        private void span(Object span, int start) {
            // Nodes that added no text, such as empty emphasis, get no span. EXCLUSIVE_EXCLUSIVE
            // keeps text appended later from growing the span.
            if(mBuilder.length() > start) {
                mBuilder.setSpan(span, start, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Ends the block's last line, then leaves an empty line before the next block, except
         * between the blocks of a list item.
         */
        private void endBlock(Node node) {
            mBuilder.append('\n');
            separate(node);
        }

        private void separate(Node node) {
            // For "a" and "b" as two paragraphs this gives "a\n\nb\n", trimmed to "a\n\nb". A
            // paragraph inside a list item gets only its single newline, so items sit on
            // consecutive lines.
            if(!(node.getParent() instanceof ListItem) && node.getNext() != null) {
                mBuilder.append('\n');
            }
        }

        @Override
        public void visit(Text text) {
            mBuilder.append(text.getLiteral());
        }

        @Override
        public void visit(Code code) {
            mBuilder.append(code.getLiteral());
        }

        @Override
        public void visit(HtmlInline htmlInline) {
            // Raw HTML is appended as its literal text, not interpreted.
            mBuilder.append(htmlInline.getLiteral());
        }

        @Override
        public void visit(SoftLineBreak softLineBreak) {
            mBuilder.append('\n');
        }

        @Override
        public void visit(HardLineBreak hardLineBreak) {
            mBuilder.append('\n');
        }

        @Override
        public void visit(StrongEmphasis strongEmphasis) {
            int start = mBuilder.length();
            visitChildren(strongEmphasis);
            span(new StyleSpan(Typeface.BOLD), start);
        }

        @Override
        public void visit(Emphasis emphasis) {
            int start = mBuilder.length();
            visitChildren(emphasis);
            span(new StyleSpan(Typeface.ITALIC), start);
        }

        @Override
        public void visit(Link link) {
            int start = mBuilder.length();
            visitChildren(link);
            span(new URLSpan(link.getDestination()), start);
        }

        @Override
        public void visit(Heading heading) {
            int start = mBuilder.length();
            visitChildren(heading);
            // The level is capped at 6 so the index stays inside the six sizes.
            span(new RelativeSizeSpan(HEADING_SIZES[Math.min(heading.getLevel(), 6) - 1]), start);
            span(new StyleSpan(Typeface.BOLD), start);
            // The newline is appended after both spans are set, so it is not styled.
            endBlock(heading);
        }

        @Override
        public void visit(Paragraph paragraph) {
            visitChildren(paragraph);
            endBlock(paragraph);
        }

        @Override
        public void visit(FencedCodeBlock fencedCodeBlock) {
            mBuilder.append(fencedCodeBlock.getLiteral());
            endBlock(fencedCodeBlock);
        }

        @Override
        public void visit(IndentedCodeBlock indentedCodeBlock) {
            mBuilder.append(indentedCodeBlock.getLiteral());
            endBlock(indentedCodeBlock);
        }

        @Override
        public void visit(HtmlBlock htmlBlock) {
            mBuilder.append(htmlBlock.getLiteral());
            endBlock(htmlBlock);
        }

        @Override
        public void visit(ThematicBreak thematicBreak) {
            // A thematic break adds no characters, only the line breaks that separate the blocks
            // around it.
            endBlock(thematicBreak);
        }

        @Override
        public void visit(BulletList bulletList) {
            // The items' own blocks already end their lines.
            visitChildren(bulletList);
            // Only the whole list is separated from the next block; for "- a" and "- b" the
            // builder gets "• a\n• b\n".
            separate(bulletList);
        }

        @Override
        public void visit(OrderedList orderedList) {
            // Ordered items get the same bullet as unordered ones, since ListItem never reads a
            // number.
            visitChildren(orderedList);
            separate(orderedList);
        }

        @Override
        public void visit(ListItem listItem) {
            // The bullet is appended before the item's blocks, so it starts the item's first line.
            mBuilder.append("\u2022 ");
            visitChildren(listItem);
        }
    }
}
