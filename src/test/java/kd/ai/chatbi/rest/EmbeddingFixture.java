/*
 * Prepares tables, selects the in-memory vector store, starts the host on a free port and points
 * the CHATBI_EMBEDDING config row at that host's /v1/embeddings path.
 */
package kd.ai.chatbi.rest;

import com.sun.net.httpserver.HttpServer;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.launcher.Launcher;

/** The tables, the in-memory vector store and a started host whose embedding stand-in gai_cbi_config names. */
final class EmbeddingFixture {

    private EmbeddingFixture() {
    }

    static HttpServer start() throws Exception {
        DB.applySchema();
        System.setProperty("ai.vdb.default", "memory");
        HttpServer start = Launcher.serve(0);
        // Port 0 lets the system choose, so the URL can be written only after serve returns; old
        // rows are deleted so only this one remains.
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_gai_cbi_config");
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_config (fid, findexservice, furl, fdimension) values (?, 'CHATBI_EMBEDDING', ?, '256')",
                new Object[]{ID.genLongId(), "http://127.0.0.1:" + start.getAddress().getPort() + "/v1/embeddings"});
        return start;
    }
}
