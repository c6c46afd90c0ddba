-- The product's tables on route "aidb" (t_cbi_* / t_gai_cbi_*), including the tables of its entities.
-- Entry tables: fid = parent id, fentryid = row id, fseq = order; sub-entries: fdetailid = row id, fentryid = parent row.
-- Flags are '0'/'1' in CHAR(1). Safe to apply repeatedly.

CREATE TABLE IF NOT EXISTS t_cbi_advanced_settings (
    fid BIGINT NOT NULL PRIMARY KEY,
    fagentbaseid BIGINT,
    fdatainterpretideastext VARCHAR,
    fisdatainterpret CHAR(1),
    fisusepredictive CHAR(1),
    flargeeffindicators_tag TEXT,
    fname VARCHAR,
    fnumber VARCHAR,
    fradiogroupfield VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_analysis (
    fid BIGINT NOT NULL PRIMARY KEY,
    fagentbaseid BIGINT,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fkeyword VARCHAR,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR,
    fnumber VARCHAR,
    fpicturefield VARCHAR,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_analysisentry (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fcustomformat VARCHAR,
    fdatetype VARCHAR,
    fdatevalue VARCHAR,
    fdimension VARCHAR,
    fmeasure VARCHAR,
    foutformat_tag TEXT,
    fprompt_tag TEXT,
    fseq INT,
    ftitle VARCHAR,
    ftype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_base (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdatamodel BIGINT,
    fdesc VARCHAR,
    finitstatus CHAR(1),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR,
    fnumber VARCHAR,
    fpicturefield VARCHAR,
    fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_baseinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fagentbaseid BIGINT,
    fdialogprompttext TEXT,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_biz_fallback (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    ffallbackalias VARCHAR,
    ffallbackstatus VARCHAR,
    ffixedfallback VARCHAR,
    fqueryfield VARCHAR,
    fquestiontype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_biz_filtercf (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    faliascondition VARCHAR,
    ffilteralias VARCHAR,
    ffiltername VARCHAR,
    ffilterstatus VARCHAR,
    ffiltertype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_biz_namecf (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    findexalias VARCHAR,
    findexfield VARCHAR,
    findextype VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_biz_packagecf (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fpackagealias VARCHAR,
    fpackagename VARCHAR,
    fpackagestatus VARCHAR,
    fpackagetype VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_bizdata (
    fid BIGINT NOT NULL PRIMARY KEY,
    fagentbaseid BIGINT,
    fdatamodelid BIGINT,
    fdefaultquery VARCHAR,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_dataconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fagentbaseid BIGINT,
    fdatamodelid BIGINT,
    finitstatus CHAR(1),
    fname VARCHAR,
    fnumber VARCHAR,
    fstatus CHAR(1),
    fsynchronizationdimension_tag TEXT,
    fsynchronizationtime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_photo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fdesc VARCHAR,
    ftype VARCHAR,
    furl VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_role_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fagentbaseid BIGINT,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_agent_rule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fagentid BIGINT,
    fenable CHAR(1),
    fname VARCHAR,
    fnumber VARCHAR,
    fruledetail TEXT,
    frulename VARCHAR,
    fruletype VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_aggr_date_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    faggdateformat VARCHAR,
    faggregationdatetype VARCHAR,
    fdatamodelid BIGINT,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_assistant (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdesc VARCHAR,
    fenable CHAR(1),
    finputtips TEXT,
    fintroduce TEXT,
    fname VARCHAR,
    fnumber VARCHAR,
    fpicture VARCHAR,
    ftype VARCHAR,
    fvoice CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_cbi_basedata_alias (
    fid BIGINT,
    faliasfieldname VARCHAR,
    ffieldvalue VARCHAR,
    ffieldvaluealias VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_basedata_field (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    ffieldcode VARCHAR,
    ffieldname VARCHAR,
    ffieldstatus VARCHAR,
    ffieldtype VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_basedata_know (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR,
    fbasedata VARCHAR,
    fcloudid VARCHAR,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdatafilter TEXT,
    fenable CHAR(1),
    fmasterid BIGINT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR,
    fnumber VARCHAR,
    fstatus CHAR(1),
    fsynctime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_cbi_basedata_know_l (
    fid BIGINT,
    flocaleid VARCHAR,
    fname VARCHAR,
    fpkid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbi_bottom_opt_config (
    fhelpmarkdown_tag TEXT,
    fpersona_tag TEXT,
    ftype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_chat_data (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fparams TEXT,
    frequestid VARCHAR,
    fsearchdata TEXT,
    ftraceid VARCHAR,
    ftype VARCHAR,
    fuserid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_chat_extend_data (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fdataid BIGINT,
    fextenddata TEXT,
    ftype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_chat_feedback (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcontent TEXT,
    fcontenttype VARCHAR,
    fcreatetime TIMESTAMP,
    fimrecordid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbi_chat_record (
    fid BIGINT NOT NULL PRIMARY KEY,
    faimessage_id VARCHAR,
    faisessionid VARCHAR,
    faitask_id VARCHAR,
    fanswer_begin_time TIMESTAMP,
    fanswer_cost_time BIGINT,
    fanswer_end_time TIMESTAMP,
    fask_time TIMESTAMP,
    fassistant_id VARCHAR,
    fassistant_name VARCHAR,
    fcontent TEXT,
    fcreate_time TIMESTAMP,
    fdialogue_type VARCHAR,
    ffeedbacktype VARCHAR,
    fgroupid VARCHAR,
    fiserror CHAR(1),
    frepeatrequest VARCHAR,
    frequeryid VARCHAR,
    frequest_id VARCHAR,
    fservicetype VARCHAR,
    fsessionid VARCHAR,
    fsource VARCHAR,
    fstart_answer_cost_time BIGINT,
    fstop_answer VARCHAR,
    ftopic_id VARCHAR,
    ftopic_name VARCHAR,
    ftraceid VARCHAR,
    ftype VARCHAR,
    fuser_id VARCHAR,
    fuser_name VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_chat_record_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fassistantid BIGINT,
    fconfig TEXT,
    fcreatetime TIMESTAMP,
    fgroupid VARCHAR,
    fsessionid VARCHAR,
    fsource VARCHAR,
    ftitle VARCHAR,
    fupdatetime TIMESTAMP,
    fuserid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_chat_record_ts (
    fid BIGINT NOT NULL PRIMARY KEY,
    faimessage_id VARCHAR,
    faisessionid VARCHAR,
    faitask_id VARCHAR,
    faskoranswer VARCHAR,
    fassistant_id VARCHAR,
    fassistant_name VARCHAR,
    fcontent TEXT,
    fcreate_time TIMESTAMP,
    fdialogue_type VARCHAR,
    fextend TEXT,
    fgroupid VARCHAR,
    frecommend_question VARCHAR,
    frequeryid VARCHAR,
    frequest_id VARCHAR,
    fsessionid VARCHAR,
    fsource VARCHAR,
    ftraceid VARCHAR,
    ftype VARCHAR,
    fuser_id VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcode VARCHAR,
    fenable CHAR(1),
    ftype VARCHAR,
    fvalue TEXT
);

CREATE TABLE IF NOT EXISTS t_cbi_datamodel (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodeltype VARCHAR,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_datamodel_cnfd (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    factivateriskwarn VARCHAR,
    faggregationmethod VARCHAR,
    fcalculateexpression VARCHAR,
    fcomparetarget VARCHAR,
    fdefinition VARCHAR,
    fdisplayformat VARCHAR,
    fdisplayformatstr VARCHAR,
    fevaluation_method VARCHAR,
    ffieldname VARCHAR,
    fhighriskvalue VARCHAR,
    findex_type VARCHAR,
    findextype VARCHAR,
    findicator_computer VARCHAR,
    findicator_join_ds BIGINT,
    findicator_name VARCHAR,
    findicator_type VARCHAR,
    findicatorkey VARCHAR,
    flowriskvalue VARCHAR,
    fmeasuretype VARCHAR,
    fmidriskvalue VARCHAR,
    freach_name VARCHAR,
    freach_rule VARCHAR,
    fseq INT,
    ftextfield VARCHAR,
    fwarningmethod VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_datamodel_prompt (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    favailable CHAR(1),
    ffirstlevel VARCHAR,
    fprompt VARCHAR,
    fsecondlevel VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_datamodel_semcnf (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatamodelid BIGINT,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dataset_dmcf (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatasetid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbi_dataset_dmdetails (
    fid BIGINT,
    ffirstlevel VARCHAR,
    fmulcombo VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dataset_indexcfdata (
    fid BIGINT,
    faskindex VARCHAR,
    fdisplayindex VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dataset_indexconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatasetid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbi_dataset_interpretio (
    fdatainterpretideastext VARCHAR,
    fisdatainterpret CHAR(1),
    fthemeid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbi_datasource (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR,
    fbizcode VARCHAR,
    fdatafilter TEXT,
    fdbconfigid BIGINT,
    fname VARCHAR,
    fnumber VARCHAR,
    fsourcetype VARCHAR,
    fsourcetypetag VARCHAR,
    fstatus CHAR(1),
    ftablename VARCHAR,
    ftrdindexid VARCHAR,
    ftrdmetricid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_datasource_config (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdatasourceid BIGINT,
    fdatefield VARCHAR,
    fdatefieldkey VARCHAR,
    fdateformat VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_datasource_meta (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    famountname VARCHAR,
    fbdfieldcode VARCHAR,
    fbdformid VARCHAR,
    fcode VARCHAR,
    fdisplayname VARCHAR,
    ffieldcode VARCHAR,
    ffieldname VARCHAR,
    ffieldtype VARCHAR,
    findextype VARCHAR,
    fseq INT,
    fvaluesourcetype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dbconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdbname VARCHAR,
    fdbtype VARCHAR,
    fip VARCHAR,
    fname VARCHAR,
    fnumber VARCHAR,
    fplugin VARCHAR,
    fport INT,
    fpwd VARCHAR,
    fusername VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dimen_att_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatasetid BIGINT,
    fdimensionnumber VARCHAR,
    fdimensionvalue VARCHAR,
    feffindicators VARCHAR,
    fischeckdimension CHAR(1),
    fundimension VARCHAR,
    fundimensionvalue VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dimension_associate (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fassociationdimension VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_dimension_bill (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdefault CHAR(1),
    fdimensionclass VARCHAR,
    fdimensionkey VARCHAR,
    fdimensionname VARCHAR,
    fjoindataset BIGINT,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_dimension_conf_tree (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdimensiontreename VARCHAR,
    fparententryid BIGINT,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_dimension_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fanalysisdimension VARCHAR,
    fdatamodelid BIGINT,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dimension_val_conf (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdimensionid BIGINT,
    fdimensionname VARCHAR,
    fdimensionvaluealias VARCHAR,
    fdimensionvaluename VARCHAR,
    fdimensionvalupdatetime TIMESTAMP,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_display_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fagentbaseid BIGINT,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dm_dim_attr_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatamodelid BIGINT,
    fdimensionattrlimit INT,
    fexcludeddimension_tag TEXT,
    flargeeffindicators_tag TEXT,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dslconvert_detail (
    fid BIGINT NOT NULL PRIMARY KEY,
    fchatdsl TEXT,
    fcreatetime TIMESTAMP,
    fdescription VARCHAR,
    fprocessdata TEXT,
    fqueryagglevel VARCHAR,
    fquerydsl TEXT,
    fquerydslen TEXT,
    fsn VARCHAR,
    fstatus VARCHAR,
    fsubquerydsl TEXT,
    ftopicid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbi_dsvalue_mapping (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatasourceid BIGINT,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_dsvalue_mapping_cf (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdimensionfieldcode VARCHAR,
    fmappingvalue VARCHAR,
    foriginalvalue VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_fallback_response (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    ffallbackalias VARCHAR,
    ffallbackstatus VARCHAR,
    fqueryfield VARCHAR,
    fquestiontype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_feature_guide (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    ffeaturekey VARCHAR,
    fuid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_flat_dimensions (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdimensionkey VARCHAR,
    fdimensiontype VARCHAR,
    fflatdimensionname VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_join_message_cnf (
    fentryid BIGINT,
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fdatasourceid BIGINT,
    fmetricfieldcode VARCHAR,
    fpriority INT,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_legal_document (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcode VARCHAR,
    fishistorical CHAR(1),
    fname VARCHAR,
    fneeduseragree CHAR(1),
    forder INT,
    furl VARCHAR,
    fversion VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_metric_tree_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatamodelid BIGINT,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_metric_tree_entry (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fmetrictreecontent_tag TEXT,
    frootmetric BIGINT,
    fseq INT,
    ftreename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_operation_manage (
    fid BIGINT NOT NULL PRIMARY KEY,
    fagentid VARCHAR,
    fagentname VARCHAR,
    fcomputertime VARCHAR,
    fcountgranularity VARCHAR,
    fcreatetime TIMESTAMP,
    ferrornum BIGINT,
    fsuccessnum BIGINT,
    fusecount BIGINT,
    fuserid VARCHAR,
    fusername VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_predictive_cnf (
    fdatasetid BIGINT,
    fisusepredictive CHAR(1),
    fradiogroupfield VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_privacy_agreement (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcode VARCHAR,
    fcreaterfield BIGINT,
    fishistorical CHAR(1),
    flegaldocument VARCHAR,
    fopertime TIMESTAMP,
    fprivacystatus VARCHAR,
    fversion VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_question_rewriting (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fparententryid BIGINT,
    fquestionphrase VARCHAR,
    frewritingenable VARCHAR,
    frewritingphrase VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_recommend_queries (
    fid BIGINT,
    frecommendedqueries TEXT,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_role_config (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdimension VARCHAR,
    fdimensionvalue VARCHAR,
    fseq INT,
    fsuperior VARCHAR,
    fuserid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_trd_dm (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatamodelid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbi_trd_dmmetric_cf (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdisplayname VARCHAR,
    ffieldcode VARCHAR,
    ffieldtype VARCHAR,
    fformid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbi_trd_dmmetric_info (
    fid BIGINT NOT NULL PRIMARY KEY,
    fformat VARCHAR,
    fmetriccode VARCHAR,
    fmetricid VARCHAR,
    fmodifierid BIGINT,
    fname VARCHAR,
    ftype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_trd_metric (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR,
    fcloudid VARCHAR,
    fimplclass VARCHAR,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_user_chart_collect (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizid BIGINT,
    fcharttype VARCHAR,
    fcondition TEXT,
    fcreatetime TIMESTAMP,
    fdataid BIGINT,
    fdatetype VARCHAR,
    fdsl TEXT,
    fmodifytime TIMESTAMP,
    fseq INT,
    fsql TEXT,
    fsystem VARCHAR,
    fsystemid BIGINT,
    ftitle VARCHAR,
    fuserid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_user_role_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgname VARCHAR,
    fuserid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbi_userdefined (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    ftype VARCHAR,
    fuid VARCHAR,
    fvalue TEXT
);

CREATE TABLE IF NOT EXISTS t_cbi_workflow (
    fid BIGINT NOT NULL PRIMARY KEY,
    fconfigmodel TEXT,
    fcontent TEXT,
    fcreatedate TIMESTAMP,
    fispreset CHAR(1),
    fmodifydate TIMESTAMP,
    fname VARCHAR,
    fnumber VARCHAR,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_cbi_workflow_conversation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcontent TEXT,
    fconversationid VARCHAR,
    fcreatetime TIMESTAMP,
    fvariableid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_workflow_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR,
    fconversationid VARCHAR,
    fendtime BIGINT,
    ferror TEXT,
    fexecutionmatedata TEXT,
    findex INT,
    finputs TEXT,
    fiterationindex INT,
    fiterationrunid VARCHAR,
    fnodeid VARCHAR,
    fnodeinstanceid VARCHAR,
    fnodetype VARCHAR,
    foutputs TEXT,
    fparentflowinstanceid VARCHAR,
    fparentnodedefineid VARCHAR,
    fparentnodeinstanceid VARCHAR,
    fpreviousnodedefineid VARCHAR,
    fpreviousnodeinstanceid VARCHAR,
    fprocessdata TEXT,
    fproviderid VARCHAR,
    fretryindex INT,
    fstarttime BIGINT,
    fstatus VARCHAR,
    ftenantid VARCHAR,
    ftitle VARCHAR,
    fworkflowid VARCHAR,
    fworkflowrunid VARCHAR,
    fworkflowtype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbi_workflow_model (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fbasedatamodel BIGINT,
    fmodel_nodeid VARCHAR,
    fmodel_number VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_cbi_workflow_tool (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    ftool_desc VARCHAR,
    ftool_model BIGINT,
    ftool_nodeid VARCHAR,
    ftool_title VARCHAR,
    ftool_type VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_assistant_agent (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT,
    fbasedataid BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_assistant_conn (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    faccountid VARCHAR,
    fadapt VARCHAR,
    fapikey VARCHAR,
    fapikey_enp VARCHAR,
    fappid VARCHAR,
    fappsecret VARCHAR,
    fappsecret_enp VARCHAR,
    fassistantnumber VARCHAR,
    fdomain VARCHAR,
    fenable CHAR(1),
    fgatewayauthconfig VARCHAR,
    fgatewayauthconfig_enp VARCHAR,
    fgatewayauthtype VARCHAR,
    fispreset CHAR(1),
    fname VARCHAR,
    fnumber VARCHAR,
    fphone VARCHAR,
    frealnumcheck VARCHAR,
    fseq INT,
    ftype VARCHAR,
    fworkflowid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_assistant_theme (
    fentryid BIGINT,
    fbasedataid BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_business_word (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fbusinesstermstatus VARCHAR,
    fdesc VARCHAR,
    fname VARCHAR,
    fseq INT,
    fsynonyms VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_caseset (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fexpectedsql VARCHAR,
    fquestion VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdslllm VARCHAR,
    fgeneralllm VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_dataset (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR,
    fcloudid VARCHAR,
    fdata_filter TEXT,
    fdbconfigid BIGINT,
    fdesc VARCHAR,
    fmessage VARCHAR,
    fmodifytime TIMESTAMP,
    fname VARCHAR,
    fsourcetype VARCHAR,
    fstatus CHAR(1),
    ftablename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_dataset_meta (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdefaultmethod VARCHAR,
    fdefaultvalue VARCHAR,
    fdisplayformatstr VARCHAR,
    fdisplayname VARCHAR,
    ffieldcode VARCHAR,
    ffieldname VARCHAR,
    ffieldstatus VARCHAR,
    ffieldtype VARCHAR,
    findextype VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_dataset_vector (
    fdatasetid BIGINT,
    fmessage VARCHAR,
    fmodifytime TIMESTAMP,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_dimensionentry (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    facquiesce VARCHAR,
    fdimensionfield VARCHAR,
    fdimensionname VARCHAR,
    fdimensiontype VARCHAR,
    ffielddescription VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_fieldconfig (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fcreatedatefield VARCHAR,
    fcreaterfield VARCHAR,
    fdatasetid BIGINT,
    fdesc VARCHAR,
    ffieldid BIGINT,
    findicator VARCHAR,
    fmodifierfield VARCHAR,
    fmodifydatefield VARCHAR,
    fname VARCHAR,
    fnumber VARCHAR,
    foriginname VARCHAR,
    fseq INT,
    fstatus VARCHAR,
    fsynonyms VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_indexcatalogue (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdescription VARCHAR,
    fexpression VARCHAR,
    fmodelid BIGINT,
    fname VARCHAR,
    fnumber VARCHAR,
    fsourcefield VARCHAR,
    fsourcetype VARCHAR,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_knowledge (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinessid BIGINT,
    ffieldcode VARCHAR,
    fknowledge TEXT,
    fmessage VARCHAR,
    fmodifytime TIMESTAMP,
    fsign VARCHAR,
    fsourcetype VARCHAR,
    fstatus CHAR(1),
    fsynctime TIMESTAMP,
    ftype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_ods (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_ods_meta (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdisplayname VARCHAR,
    ffieldcode VARCHAR,
    ffieldname VARCHAR,
    ffieldtype VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_prompt_config (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fapplydataset VARCHAR,
    fapplyscale VARCHAR,
    fname VARCHAR,
    fpromptstatus VARCHAR,
    fsamplequestion VARCHAR,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_show_config (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    fseq INT,
    fshortname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_single_scheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatasetid BIGINT,
    fdatasetsyncstatus VARCHAR,
    fdesc VARCHAR,
    ficoninfo TEXT,
    finput_prompt TEXT,
    fmodifierfield VARCHAR,
    fmodifydatefield TIMESTAMP,
    fname VARCHAR,
    foriginpicture VARCHAR,
    fpicture VARCHAR,
    fscheme TEXT,
    fstatus VARCHAR,
    ftype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_synonym (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_synonym_entry (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fstdname VARCHAR,
    fsynonym VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_theme_dataset (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fdatasetid BIGINT,
    fdatasetsyncstatus VARCHAR,
    fseq INT,
    fstatus VARCHAR,
    ftype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_topic (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_gai_cbi_topic_entry (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    findexdesc VARCHAR,
    findexname BIGINT,
    fseq INT
);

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

-- Term index of the keywords: each keyword and each of its aliases, lower-cased; exact matching looks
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
-- (SearchService through TopicService.queryTopic) filters on.
ALTER TABLE t_gai_cbi_single_scheme ALTER COLUMN fstatus TYPE VARCHAR;

-- SearchService reads fcreatetime with the other knowledge columns.
ALTER TABLE t_gai_cbi_knowledge ADD COLUMN IF NOT EXISTS fcreatetime TIMESTAMP;

-- Dataset-entry status ("enable") and the topic's modify date on databases made before.
DO $$ BEGIN
    IF (SELECT data_type FROM information_schema.columns WHERE table_name = 't_gai_cbi_theme_dataset' AND column_name = 'fstatus') = 'character' THEN
        ALTER TABLE t_gai_cbi_theme_dataset ALTER COLUMN fstatus TYPE VARCHAR;
    END IF;
    IF (SELECT data_type FROM information_schema.columns WHERE table_name = 't_gai_cbi_single_scheme' AND column_name = 'fmodifydatefield') = 'character varying' THEN
        ALTER TABLE t_gai_cbi_single_scheme ALTER COLUMN fmodifydatefield TYPE TIMESTAMP USING NULLIF(fmodifydatefield, '')::timestamp;
    END IF;
END $$;
