-- Keyword recall engine (RecallService): keywords per index name, index type and value type.
CREATE TABLE IF NOT EXISTS t_cbi_recall_keyword (
    fid BIGINT NOT NULL PRIMARY KEY,
    findexname VARCHAR(100) NOT NULL,
    ftype VARCHAR(50) NOT NULL,
    fvaluetype VARCHAR(1000),
    fcontentid VARCHAR(100),
    fkeyword VARCHAR(2000),
    falias VARCHAR(4000),
    fextend TEXT,
    fseq INT
);
CREATE INDEX IF NOT EXISTS idx_cbi_recall_keyword_type ON t_cbi_recall_keyword (findexname, ftype);

-- Term index of the keywords: each keyword and each of its aliases, lower-cased. Exact matching looks
-- up the question's n-grams here.
CREATE TABLE IF NOT EXISTS t_cbi_recall_term (
    fkeywordid BIGINT NOT NULL,
    findexname VARCHAR(100) NOT NULL,
    ftype VARCHAR(50) NOT NULL,
    fterm VARCHAR(2000) NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_cbi_recall_term ON t_cbi_recall_term (findexname, fterm);
CREATE INDEX IF NOT EXISTS idx_cbi_recall_term_keyword ON t_cbi_recall_term (fkeywordid);

-- Vector status per index name and index type: 0 building, 1 done, 2 failed.
CREATE TABLE IF NOT EXISTS t_cbi_recall_index (
    findexname VARCHAR(100) NOT NULL,
    ftype VARCHAR(50) NOT NULL,
    fstatus CHAR(1) NOT NULL,
    fmessage VARCHAR(2000),
    fmodifytime TIMESTAMP,
    PRIMARY KEY (findexname, ftype)
);

-- The embedding settings read from gai_cbi_config (SearchService, EmbeddingService, RecallService):
-- model name (EmbeddingModel constant), server URL, model, auth, auth type and vector dimension.
-- These belong to t_gai_cbi_config in the product schema.
ALTER TABLE t_gai_cbi_config ADD COLUMN IF NOT EXISTS findexservice VARCHAR;
ALTER TABLE t_gai_cbi_config ADD COLUMN IF NOT EXISTS furl VARCHAR;
ALTER TABLE t_gai_cbi_config ADD COLUMN IF NOT EXISTS fmodel VARCHAR;
ALTER TABLE t_gai_cbi_config ADD COLUMN IF NOT EXISTS fauth VARCHAR;
ALTER TABLE t_gai_cbi_config ADD COLUMN IF NOT EXISTS fauth_type VARCHAR;
ALTER TABLE t_gai_cbi_config ADD COLUMN IF NOT EXISTS fdimension VARCHAR;

-- Topic status values are words (SingleThemeStatusEnum "announced"), which the vector search
-- (SearchService through TopicService.queryTopic) filters on. This belongs to t_gai_cbi_single_scheme.
ALTER TABLE t_gai_cbi_single_scheme ALTER COLUMN fstatus TYPE VARCHAR;

-- SearchService reads fcreatetime with the other knowledge columns. This belongs to t_gai_cbi_knowledge.
ALTER TABLE t_gai_cbi_knowledge ADD COLUMN IF NOT EXISTS fcreatetime TIMESTAMP;
