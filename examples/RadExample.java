import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

/**
 * Lays out the package RadDemo in a server home: a REST API descriptor RadExample.api:ItemsRAD with
 * /items (GET, POST) and /items/{id} (GET), and its resource node. The services are the static
 * methods of this class (RadExample:items, RadExample:getItem), found on the server's classpath;
 * each answers the Java types its inputs arrived with.
 *
 * Usage: RadExample HOME, then start the server on HOME and try the printed requests.
 */
public class RadExample
{
	public static void main(String[] args) throws Exception
	{
		File ns = new File(args[0], "packages/RadDemo/ns/RadExample/api");
		IData item = rec("name", "Item", "properties", new IData[] {
				rec("name", "id", "type", "integer"), rec("name", "name", "type", "string"),
				rec("name", "date", "type", "date"), rec("name", "at", "type", "date-time") });
		IData rad = rec("node_type", "RestDescriptor", "addRootElementToResponse", "true",
				"resourceNodeNames", new String[] { "RadExample.api:items" },
				"paths", new IData[] {
					rec("path", "/items", "operations", new IData[] {
						rec("method", "GET", "parameters", new IData[] {
							rec("name", "limit", "type", "integer", "in", "query"),
							rec("name", "tags", "type", "integer", "in", "query", "array", "true", "collectionFormat", "csv") }),
						rec("method", "POST", "parameters", new IData[] { rec("name", "body", "in", "body", "ref", "Item") },
							"response", rec("ref", "Item")) }),
					rec("path", "/items/{id}", "operations", new IData[] {
						rec("method", "GET", "parameters", new IData[] {
							rec("name", "id", "type", "integer", "in", "path"),
							rec("name", "flag", "type", "boolean", "in", "query") },
							"response", rec("ref", "Item")) }) },
				"definitions", new IData[] { item });
		IData resource = rec("node_type", "RestResource", "operations", new IData[] {
				rec("urlTemplate", "/items", "methods", "GET,POST", "serviceName", "RadExample:items"),
				rec("urlTemplate", "/items/{id}", "methods", "GET", "serviceName", "RadExample:getItem") });
		new IDataXMLCoder().writeToFile(new File(ns, "ItemsRAD/node.ndf"), rad);
		new IDataXMLCoder().writeToFile(new File(ns, "items/node.ndf"), resource);
		Properties cnf = new Properties();
		File cnfFile = new File(args[0], "config/server.cnf");
		if (cnfFile.exists())
			try (FileInputStream in = new FileInputStream(cnfFile)) { cnf.load(in); }
		String base = "http://localhost:" + cnf.getProperty("watt.server.port", "5555") + "/rad/RadExample.api:ItemsRAD";
		System.out.println("Package RadDemo written under " + new File(args[0], "packages").getAbsolutePath());
		System.out.println("curl '" + base + "/items/7?flag=true'");
		System.out.println("curl -X POST -H 'Content-Type: application/json' -d '{\"name\":\"pen\",\"date\":\"2024-02-29\"}' " + base + "/items");
		System.out.println("curl -i -X DELETE " + base + "/items/7");
		System.out.println("curl '" + base + "?swagger.json'");
		System.out.println("curl '" + base + "?swagger.yaml'");
	}

	private static IData rec(Object... kv)
	{
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		for (int i = 0; i < kv.length; i += 2)
			IDataUtil.put(c, (String) kv[i], kv[i + 1]);
		c.destroy();
		return data;
	}

	/** Service RadExample:getItem. */
	public static void getItem(IData pipeline)
	{
		items(pipeline);
	}

	/** Service RadExample:items: adds "types", the Java type of each input. */
	public static void items(IData pipeline)
	{
		IDataCursor c = pipeline.getCursor();
		StringBuilder types = new StringBuilder();
		while (c.next())
			types.append(c.getKey()).append('=').append(c.getValue() == null ? "null" : c.getValue().getClass().getSimpleName()).append(' ');
		IDataUtil.put(c, "types", types.toString().trim());
		c.destroy();
	}
}
