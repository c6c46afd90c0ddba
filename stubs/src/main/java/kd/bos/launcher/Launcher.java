// Stand-in for the host platform's start: an HTTP server on 127.0.0.1 that routes open-API calls to the
// plug-in's controllers (setting chatbi.port, default 8090; chatbi.controllers, the packages scanned); a scheduled
// task run; a form's save.
package kd.bos.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dify.DifyServer;
import kd.ai.embedding.EmbeddingServer;
import kd.ai.gai.AgentPlatform;
import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import yidun.TextCheckServer;

public class Launcher {
    private static final String API_PREFIX = "/kapi/v2/";
    private static final String SSE_PATH = "/kapi/v2/sse/service";
    private static final String SERVICE_PREFIX = "/kapi/v2/service/";
    private static Map<String, Method> routes;

    public static void main(String[] args) throws Exception {
        String command = args.length > 0 ? args[0] : "serve";
        DB.applySchema();
        if ("serve".equals(command)) {
            appStarted();
            serve(Integer.getInteger("chatbi.port", 8090));
        } else if ("task".equals(command) && args.length > 1) {
            task(args[1], args.length > 2 ? args[2] : null);
            ThreadPools.awaitIdle();
            System.out.println("task " + args[1] + " done");
            System.exit(0);
        } else if ("save".equals(command) && args.length > 2) {
            try {
                System.out.println("saved " + save(args[1], args[2]));
            } catch (KDBizException e) {
                System.out.println(e.getMessage());
            }
            System.exit(0);
        } else {
            System.err.println("usage: serve | task {AbstractTask class} [json map] | save {entity} {json}");
            System.exit(2);
        }
    }

    /** Runs a scheduled task as the host's scheduler does: a new request context, the JSON map as parameters. */
    public static void task(String className, String json) throws ReflectiveOperationException {
        RequestContext ctx = RequestContext.create();
        Map<String, Object> params = json != null ? JSON.parseObject(json) : new JSONObject();
        ((AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance()).execute(ctx, params);
    }

    /**
     * Saves an entity as the host's form does: a new object of the entity, its fields from the JSON map and each entry's
     * rows from a JSON array of maps (numbered from 1), saved with SaveServiceHelper. Answers the saved id; a save the
     * validators refuse throws with their messages.
     */
    public static Object save(String entity, String json) {
        RequestContext.create();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, JSON.parseObject(json));
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getPkValue();
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        values.forEach((key, value) -> {
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object fields : (JSONArray) value) {
                    DynamicObject row = rows.addNew();
                    row.set("seq", rows.size());
                    fill(row, (JSONObject) fields);
                }
            } else {
                obj.set(key, value);
            }
        });
    }

    /** What the host runs when the app has started: the plug-in's start-up classes, by name. */
    public static void appStarted() {
        try {
            Class.forName("kd.ai.chatbi.engine.WorkflowDefaultInit").getMethod("init").invoke(null);
        } catch (Exception e) {
            System.err.println("app start-up failed: " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    public static HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Launcher::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("serving on http://127.0.0.1:" + server.getAddress().getPort());
        routes().keySet().forEach(path -> System.out.println("  POST " + API_PREFIX + path));
        System.out.println("  POST " + SERVICE_PREFIX + "{cloud}/{app}/{service}/{method}  (JSON array of arguments)");
        System.out.println("  GET|POST " + SSE_PATH + "?svc={SSEService class}");
        System.out.println("  agent platform stand-in: /kapi/v2/gai/{newsession, chat/stop, feedback, privacy/isUserAgree, privacy/signPrivacyAgreement, assistants}, /api/getAppToken.do, /api/login.do; Dify stand-in: /v1/...; embedding stand-in: /v1/embeddings; content-safety stand-in: /v5/text/check, /v5/text/batch-check");
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object answer;
        int code = 200;
        try {
            RequestContext.create();
            String body = read(exchange.getRequestBody());
            if (path.equals(SSE_PATH)) {
                stream(exchange, body);
                return;
            }
            if (EmbeddingServer.serves(path)) {
                answer = EmbeddingServer.answer(body);
            } else if (DifyServer.serves(path)) {
                answer = DifyServer.answer(path, body);
                if (answer instanceof KIterator) {
                    send(exchange, (KIterator<?>) answer);
                    return;
                }
            } else if (AgentPlatform.serves(path)) {
                answer = AgentPlatform.answer(path, body);
            } else if (TextCheckServer.serves(path)) {
                answer = TextCheckServer.answer(path, form(body));
            } else if (path.startsWith(SERVICE_PREFIX)) {
                String[] p = path.substring(SERVICE_PREFIX.length()).split("/");
                Object[] args = body.isEmpty() ? new Object[0] : JSON.parseArray(body).toArray();
                answer = DispatchServiceHelper.invokeBizService(p[0], p[1], p[2], p[3], args);
            } else if (path.startsWith(API_PREFIX) && routes().containsKey(path.substring(API_PREFIX.length()))) {
                answer = invokeApi(path.substring(API_PREFIX.length()), body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
            } else {
                code = 404;
                answer = CustomApiResult.fail("404", "no api at " + path);
            }
        } catch (Throwable t) {
            // Controller exceptions reach here wrapped in InvocationTargetException by reflection,
            // so unwrapping puts the controller's own message into the 500 answer.
            Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
            cause.printStackTrace();
            answer = CustomApiResult.fail("500", String.valueOf(cause.getMessage()));
        }
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Creates the SSEService class named by svc and streams what its iterator yields as text/event-stream. */
    private static void stream(HttpExchange exchange, String body) throws Exception {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        SSEService service = (SSEService) Class.forName(query.get("svc")).getDeclaredConstructor().newInstance();
        send(exchange, service.call(body.isEmpty() ? query.getOrDefault("params", "") : body));
    }

    /** The fields of a URL query or a form-encoded body, decoded. */
    private static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> fields = new TreeMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** Streams each element as an SSE data frame. */
    private static void send(HttpExchange exchange, KIterator<?> it) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        // A length of 0 makes the JDK server send the body chunked, so each frame reaches the
        // client at its flush rather than at the end.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (it.hasNext()) {
                out.write(("data: " + it.next() + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    /** Calls the controller method at {app}/cbi/{path} with the JSON body, as the host's open API does. */
    public static Object invokeApi(String path, JSONObject body) throws Exception {
        Method method = routes().get(path.startsWith("/") ? path.substring(1) : path);
        if (method == null) {
            return CustomApiResult.fail("404", "no api at " + path);
        }
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            ApiParam apiParam = params[i].getAnnotation(ApiParam.class);
            // Parameters are matched to JSON keys by their reflected names, which hold the source
            // names only when classes are compiled with -parameters; otherwise they read arg0,
            // arg1 and every non-body parameter gets null.
            Object value = params[i].isAnnotationPresent(ApiRequestBody.class) ? body : body.get(params[i].getName());
            if (value == null && apiParam != null && apiParam.required()) {
                return CustomApiResult.fail("400", apiParam.message().isEmpty() ? params[i].getName() + " is required" : apiParam.message());
            }
            args[i] = TypeUtils.cast(value, params[i].getParameterizedType(), ParserConfig.getGlobalInstance());
        }
        return method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), args);
    }

    static synchronized Map<String, Method> routes() {
        if (routes == null) {
            routes = new TreeMap<>();
            for (String pkg : System.getProperty("chatbi.controllers", "kd.ai.chatbi.rest").split(",")) {
                for (Class<?> c : classes(pkg.trim())) {
                    ApiController controller = c.getAnnotation(ApiController.class);
                    ApiMapping mapping = c.getAnnotation(ApiMapping.class);
                    if (controller == null) {
                        continue;
                    }
                    for (Method m : c.getMethods()) {
                        ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
                        if (post != null) {
                            String path = controller.value() + (mapping == null ? "" : mapping.value()) + post.value();
                            // Runs of slashes collapse, so a controller "app/" with a post mapping
                            // "/x" gives the route "app/x".
                            routes.put(path.replaceAll("/+", "/"), m);
                        }
                    }
                }
            }
        }
        return routes;
    }

    private static List<Class<?>> classes(String pkg) {
        List<Class<?>> found = new ArrayList<>();
        String dir = pkg.replace('.', '/');
        try {
            Enumeration<URL> urls = Launcher.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                List<String> names = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith(dir + "/") && n.indexOf('/', dir.length() + 1) < 0) {
                            names.add(n.substring(dir.length() + 1));
                        }
                    }
                } else {
                    String[] files = new File(url.toURI()).list();
                    names.addAll(java.util.Arrays.asList(files == null ? new String[0] : files));
                }
                for (String n : names) {
                    // Nested classes (names with '$') are skipped, and only the package's own
                    // folder is read, not its subpackages.
                    if (n.endsWith(".class") && !n.contains("$")) {
                        found.add(Class.forName(pkg + "." + n.substring(0, n.length() - 6)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot scan " + pkg, e);
        }
        return found;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
