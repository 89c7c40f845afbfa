/*
 * Supplies export renderers for the test status column and returns null for any other column key.
 * For a matching column it builds a RendererDataProvider and picks an HTML renderer for the
 * printable format, or an Excel renderer for every other format. A shared base class builds each
 * cell's text from the status, the authors in parentheses and the notes. The subclasses differ
 * only in escaping, line breaks and header setup. The Excel renderer creates one wrap-text cell
 * style per render context and applies it to each cell it renders.
 */
package com.almworks.testy.structure.export;

import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportColumn;
import com.almworks.jira.structure.api.export.ExportContextKeys;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelCell;
import com.almworks.jira.structure.api.export.excel.ExcelColumn;
import com.almworks.jira.structure.api.export.printable.PrintableCell;
import com.almworks.jira.structure.api.export.printable.PrintableColumn;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyDataService;
import com.atlassian.jira.user.util.UserManager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestyExportRendererProvider implements ExportRendererProvider {

    private static final String COLUMN_KEY = "com.almworks.testy.status";
    private final TestyDataService myDataService;
    private final UserManager myUserManager;

    public TestyExportRendererProvider(TestyDataService dataService, UserManager userManager) {
        myDataService = dataService;
        myUserManager = userManager;
    }

    @Nullable
    @Override
    public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) throws StructureProviderException {
        if (!COLUMN_KEY.equals(columnSpec.getKey()))
            return null;

        RendererDataProvider provider = RendererDataProvider.create(columnSpec, context, myDataService, myUserManager);
        // Any format other than PRINTABLE gets the Excel renderer.
        return exportFormat == ExportFormat.PRINTABLE ? new PrintableStatusRenderer(provider) : new ExcelStatusRenderer(provider);
    }

    private static class PrintableStatusRenderer extends AbstractStatusRenderer<PrintableCell, PrintableColumn> {

        public PrintableStatusRenderer(RendererDataProvider rendererDataProvider) {
            super(rendererDataProvider);
        }

        @Override
        public void configureColumn(@NotNull PrintableColumn column, @NotNull ExportRenderContext context) {
            column.getHeaderCell().setText(myRendererDataProvider.getName());
        }

        public void renderCell(@NotNull PrintableCell cell, @NotNull ExportRow row, @NotNull ExportRenderContext context) {
            // The text goes in as HTML, so each part is escaped in the overrides below.
            cell.setHtml(renderText(row));
        }

        @NotNull
        @Override
        protected String getRenderedStatus(String statusText) {
            // Escapes the status because the cell takes HTML. An empty status shows as NONE's
            // text.
            return StringUtils.isNotEmpty(statusText) ? StringEscapeUtils.escapeHtml(statusText) : TestStatus.NONE.toString();
        }

        @NotNull
        @Override
        protected String getRenderedAuthors(@NotNull ExportRow row) {
            // The base method adds the parentheses, and escaping them leaves them unchanged.
            return StringEscapeUtils.escapeHtml(super.getRenderedAuthors(row));
        }

        @NotNull
        @Override
        protected String getRenderedNotes(@NotNull ExportRow row) {
            String notes = myRendererDataProvider.getNotesText(row);
            // Escaping runs before newlines are replaced, so the inserted <br> tags survive. For
            // example, "a<b\nc" becomes "<br>a&lt;b<br>c".
            return !StringUtils.isEmpty(notes) ? "<br>" + StringEscapeUtils.escapeHtml(notes).replaceAll("\n", "<br>") : "";
        }
    }

    private static class ExcelStatusRenderer extends AbstractStatusRenderer<ExcelCell, ExcelColumn> {

        private static final String CELL_STYLE = "com.almworks.testy.cellstyle";

        public ExcelStatusRenderer(RendererDataProvider rendererDataProvider) {
            super(rendererDataProvider);
        }

        private void initCellStyle(ExportRenderContext context) {
            Object workbook = context.getObject(ExportContextKeys.Excel.POI_WORKBOOK);
            // Any workbook that is not HSSF yields null, so no style is created and cells keep
            // their default style.
            HSSFWorkbook wb = workbook instanceof HSSFWorkbook ? (HSSFWorkbook) workbook : null;
            // put the style in the context to have it shared between all cells in the column
            if (context.getObject(CELL_STYLE) == null && wb != null) {
                CellStyle cellStyle = wb.createCellStyle();
                cellStyle.setWrapText(true);
                context.putObject(CELL_STYLE, cellStyle);
            }
        }

        @Override
        public void configureColumn(@NotNull ExcelColumn column, @NotNull ExportRenderContext context) {
            column.getHeaderCell().setText(myRendererDataProvider.getName());
            // The style is stored at column setup so that setCellStyle can find it for every row.
            initCellStyle(context);
        }

        @NotNull
        @Override
        protected String getRenderedNotes(@NotNull ExportRow row) {
            String notes = myRendererDataProvider.getNotesText(row);
            // Uses a plain newline, which the wrap-text style displays as a separate line.
            return !StringUtils.isEmpty(notes) ? "\n" + notes : "";
        }

        public void renderCell(@NotNull ExcelCell cell, @NotNull ExportRow row, @NotNull ExportRenderContext context) {
            setCellStyle(context);
            cell.setText(renderText(row));
        }

        private void setCellStyle(@NotNull ExportRenderContext context) {
            Cell poiCell = (Cell) context.getObject(ExportContextKeys.Excel.POI_CELL);
            CellStyle cellStyle = (CellStyle) context.getObject(CELL_STYLE);
            // If there is no POI cell or no stored style, the cell keeps its existing style.
            if (poiCell == null || cellStyle == null)
                return;
            poiCell.setCellStyle(cellStyle);
        }
    }

    /**
     * Holds the text assembly shared by both formats. Subclasses supply note rendering and may
     * override how the status and authors are shown.
     */
    private abstract static class AbstractStatusRenderer<C extends ExportCell, M extends ExportColumn<C>> implements ExportRenderer<C, M> {
        protected final RendererDataProvider myRendererDataProvider;

        public AbstractStatusRenderer(RendererDataProvider rendererDataProvider) {
            myRendererDataProvider = rendererDataProvider;
        }

        public void prepare(@NotNull ExportRequestContext context) {
            // Registers the provider's attribute specs with the request so that rows carry their
            // values when cells are rendered.
            myRendererDataProvider.prepare(context);
        }

        @NotNull
        protected String getRenderedStatus(String statusText) {
            return StringUtils.isNotEmpty(statusText) ? statusText : TestStatus.NONE.toString();
        }

        @NotNull
        protected String getRenderedAuthors(@NotNull ExportRow row) {
            String authors = myRendererDataProvider.getAuthorsText(row);
            return StringUtils.isNotEmpty(authors) ? " (" + authors + ")" : "";
        }

        @NotNull
        protected abstract String getRenderedNotes(@NotNull ExportRow row);

        @NotNull
        protected String renderText(@NotNull ExportRow row) {
            String status = myRendererDataProvider.getStatusText(row);
            String notes = getRenderedNotes(row);
            // Returns an empty string only when both the status and the notes are empty. Otherwise
            // it joins status, authors and notes. For example, status PASSED, author A and notes
            // ok give "PASSED (A)\nok" in Excel. Notes with no status start with NONE's text.
            return !StringUtils.isNotEmpty(status) && !StringUtils.isNotEmpty(notes) ? "" : getRenderedStatus(status) +
                    getRenderedAuthors(row) + notes;
        }

    }
}
