-- Stand-in for the host platform's own tables (route DBRoute.base) and its id sequence. Safe to apply repeatedly.
CREATE SEQUENCE IF NOT EXISTS t_id_seq START WITH 1000000000000;

CREATE TABLE IF NOT EXISTS t_sec_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fphone VARCHAR(50),
    femail VARCHAR(100),
    fenable CHAR(1) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS t_perm_role (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fenable CHAR(1) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS t_perm_operationrule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitytypeid VARCHAR(100),
    foperationkey VARCHAR(100),
    frule TEXT,
    fenabled CHAR(1) DEFAULT '1'
);

-- The LLM platform's service entity (aicc_service), read by number.
CREATE TABLE IF NOT EXISTS t_aicc_service (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fconfigmodel TEXT
);
