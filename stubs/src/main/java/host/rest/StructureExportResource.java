// Part of the stand-in Jira host: POST /rest/structure/2.0/export/{structureId}/{printable|excel}, one column of a structure exported through the plug-in's renderers.
package host.rest;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportCell;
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
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import host.HostAttributeService;
import host.JiraHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;

/**
 * Body {"key":..,"name":..,"parameters":{..}}, the column spec. printable answers text/html, a table
 * with the column header and one cell per forest row; excel answers an .xls with the same layout.
 */
@Path("rest/structure/2.0/export/{structureId}/{format}")
public class StructureExportResource {
  public static final String PROVIDER_MODULE = "structure-export-renderer-provider";
  public static final String EXCEL_TYPE = "application/vnd.ms-excel";

  private final JiraHost myHost;

  public StructureExportResource(JiraHost host) {
    myHost = host;
  }

  @POST
  @Consumes(MediaType.WILDCARD)
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Response export(@PathParam("structureId") long structureId, @PathParam("format") String formatName, String body)
    throws StructureProviderException, IOException
  {
    ExportFormat format = "printable".equals(formatName) ? ExportFormat.PRINTABLE : "excel".equals(formatName) ? ExportFormat.EXCEL : null;
    if (format == null) return StructureJson.error(Response.Status.NOT_FOUND, "unknown export format " + formatName);
    Forest forest = StructureForests.viewableForest(myHost, structureId);
    Map<String, Object> spec = StructureJson.readObject(body);
    Object parameters = spec.get("parameters");
    if (parameters != null && !(parameters instanceof Map)) return StructureJson.error(Response.Status.BAD_REQUEST, "parameters must be an object");
    ViewSpecification.Column column = new ViewSpecification.Column(
      spec.get("key") == null ? null : String.valueOf(spec.get("key")),
      spec.get("name") == null ? null : String.valueOf(spec.get("name")), (Map<String, Object>) parameters);

    RequestContext requestContext = new RequestContext(myHost.getComponent(JiraAuthenticationContext.class).getI18nHelper());
    ExportRenderer renderer = null;
    for (Object p : myHost.getModuleInstances(PROVIDER_MODULE)) {
      if (!(p instanceof ExportRendererProvider)) continue;
      renderer = ((ExportRendererProvider) p).getColumnRenderer(format, column, requestContext);
      if (renderer != null) break;
    }
    if (renderer == null) return StructureJson.error(Response.Status.BAD_REQUEST, "no renderer for column " + column.getKey());
    renderer.prepare(requestContext);
    HostAttributeService service = myHost.getComponent(HostAttributeService.class);
    RowValues values = service.getAttributeValues(forest, forest.getRows(), requestContext.mySpecs);

    RenderContext renderContext = new RenderContext();
    if (format == ExportFormat.PRINTABLE) {
      HtmlCell header = new HtmlCell();
      renderer.configureColumn((PrintableColumn) () -> header, renderContext);
      StringBuilder html = new StringBuilder("<table class=\"structure-export\">\n<thead><tr><th>").append(header.myHtml).append("</th></tr></thead>\n<tbody>\n");
      for (int i = 0; i < forest.size(); i++) {
        long rowId = forest.getRow(i);
        HtmlCell cell = new HtmlCell();
        renderer.renderCell(cell, row(values, rowId), renderContext);
        html.append("<tr data-row-id=\"").append(rowId).append("\"><td>").append(cell.myHtml).append("</td></tr>\n");
      }
      html.append("</tbody>\n</table>\n");
      return Response.ok(html.toString(), MediaType.TEXT_HTML + ";charset=UTF-8").build();
    }

    try (HSSFWorkbook workbook = new HSSFWorkbook()) {
      HSSFSheet sheet = workbook.createSheet("Structure " + structureId);
      renderContext.putObject(ExportContextKeys.Excel.POI_WORKBOOK, workbook);
      Cell headerCell = sheet.createRow(0).createCell(0);
      renderContext.putObject(ExportContextKeys.Excel.POI_CELL, headerCell);
      renderer.configureColumn((ExcelColumn) () -> new PoiCell(headerCell), renderContext);
      for (int i = 0; i < forest.size(); i++) {
        Cell poiCell = sheet.createRow(i + 1).createCell(0);
        renderContext.putObject(ExportContextKeys.Excel.POI_CELL, poiCell);
        renderer.renderCell(new PoiCell(poiCell), row(values, forest.getRow(i)), renderContext);
      }
      renderContext.putObject(ExportContextKeys.Excel.POI_CELL, null);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      workbook.write(out);
      return Response.ok(out.toByteArray(), EXCEL_TYPE)
        .header("Content-Disposition", "attachment; filename=\"structure-" + structureId + ".xls\"").build();
    }
  }

  private static ExportRow row(RowValues values, long rowId) {
    return new ExportRow() {
      @Override
      public <T> T get(AttributeSpec<T> spec) {
        return spec == null ? null : values.get(rowId, spec);
      }
    };
  }

  private static class RequestContext implements ExportRequestContext {
    private final I18nHelper myI18n;
    private final Set<AttributeSpec<?>> mySpecs = new LinkedHashSet<>();

    RequestContext(I18nHelper i18n) {
      myI18n = i18n;
    }

    @Override
    public I18nHelper getI18nHelper() {
      return myI18n;
    }

    @Override
    public void requireAttribute(AttributeSpec<?> spec) {
      if (spec != null) mySpecs.add(spec);
    }
  }

  private static class RenderContext implements ExportRenderContext {
    private final Map<String, Object> myObjects = new HashMap<>();

    @Override
    public Object getObject(String key) {
      return myObjects.get(key);
    }

    @Override
    public void putObject(String key, Object value) {
      myObjects.put(key, value);
    }
  }

  private static class HtmlCell implements PrintableCell {
    private String myHtml = "";

    @Override
    public void setText(String text) {
      myHtml = text == null ? "" : StringEscapeUtils.escapeHtml(text);
    }

    @Override
    public void setHtml(String html) {
      myHtml = html == null ? "" : html;
    }
  }

  private static class PoiCell implements ExcelCell {
    private final Cell myCell;

    PoiCell(Cell cell) {
      myCell = cell;
    }

    @Override
    public void setText(String text) {
      myCell.setCellValue(text == null ? "" : text);
    }
  }
}
