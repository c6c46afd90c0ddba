/*
 * Reads and writes the configuration tables of single- and multi-dataset themes ("schemes") in the
 * aidb database, using one shared instance of this class. Query methods turn result sets into DTO
 * lists inside DB.query callbacks. The theme lookups by dataset first load the scheme rows and
 * then run one more query per scheme to attach its field-config entries. Write methods stamp the
 * current user id from RequestContext and the current time into the modifier columns.
 * deleteFieldEntry renumbers fseq before it removes rows, and one method uses the shared
 * SecureRandom to build names for generated letter avatars.
 */
package kd.ai.chatbi.service;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DataCaseSetEntryDTO;
import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.DataSetEntryDTO;
import kd.ai.chatbi.common.entity.DataShowConfigEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeBusinessEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeDTO;
import kd.ai.chatbi.common.entity.DataThemeFieldEntryDTO;
import kd.ai.chatbi.common.entity.DataThemePromptEntryDTO;
import kd.ai.chatbi.common.enums.SingleThemeStatusEnum;
import kd.ai.chatbi.common.utils.LetterAvatarUtil;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.util.CollectionUtils;

/**
 * 多主题设置基本信息的服务类
 */
public class SingleThemeService {

    /**
     * Route name shared by every query here; the methods that call DBRoute.of("aidb") directly
     * target the same database.
     */
    private static final DBRoute dbRoute = DBRoute.of("aidb");

    /**
     * Private so that the holder class below creates the only instance.
     */
    private SingleThemeService() {
    }

    /**
     * The JVM initialises SingleThemeServiceHelper on the first call here, so the instance is
     * created lazily and exactly once, even when threads call at the same time.
     */
    public static SingleThemeService getInstance() {
        return SingleThemeServiceHelper.service;
    }

    /**
     * Holder idiom: the field's initialiser runs under the JVM's class-initialisation lock, so no
     * explicit synchronisation is needed.
     */
    private static class SingleThemeServiceHelper {
        private static SingleThemeService service = new SingleThemeService();
    }

    /**
     * Instance-level SecureRandom, used only for the numeric suffix of avatar file names in
     * updatePicture(boolean, Long, String).
     */
    private Random rand = new SecureRandom();

    /**
     * 更新状态
     *
     * @param id     单据id
     * @param status 状态
     */
    public void updateStatus(Long id, SingleThemeStatusEnum status) {
        // Stores the enum's code, not its name, and refreshes the modifier and modify-time audit
        // columns in the same statement.
        String updateSql = "update t_gai_cbi_single_scheme set fstatus = ?,fmodifierfield = ?,fmodifydatefield = ? where fid = ?";
        DB.update(DBRoute.of("aidb"), updateSql, new Object[]{status.getCode(), RequestContext.get().getCurrUserId(), new Date(), id});
    }

    /**
     * 查询数据集物理字段
     *
     * @param dataSetId 数据集id
     * @return List<DataSetEntryDTO> 数据集物理字段集合
     */
    public List<DataSetEntryDTO> queryDataSetEntryById(Long dataSetId) {
        // Ordered by fseq, so the list follows the dataset's column order; an unknown id gives an
        // empty list.
        String sql = "select fentryid,ffieldcode,fdisplayname,findextype,fseq from t_gai_cbi_dataset_meta where fid = ? order by fseq";
        return DB.query(dbRoute, sql, new Object[]{dataSetId}, rs -> {
            List<DataSetEntryDTO> list = new ArrayList<>(10);
            while (rs.next()) {
                DataSetEntryDTO dto = new DataSetEntryDTO();
                dto.setEntryId(rs.getLong("fentryid"));
                dto.setNumber(rs.getString("ffieldcode"));
                dto.setName(rs.getString("fdisplayname"));
                dto.setIndicator(rs.getString("findextype"));
                dto.setSeq(rs.getLong("fseq"));
                list.add(dto);
            }
            return list;
        });
    }

    /**
     * 查询运用到当前数据集的多主题方案
     *
     * @param dataSetId 数据集id
     * @return List<DataThemeDTO> 多主题运用到当前数据集的列表
     */
    public List<DataThemeDTO> queryMultiByDataSet(Long dataSetId) {
        // The WHERE clause on b.fdatasetid keeps only schemes that have a theme_dataset row for
        // this dataset, so each DTO's datasetId comes from the link table, not from the scheme
        // row.
        String sql = "select a.fid,a.fscheme,a.fname,a.fdesc,b.fdatasetid,a.fpicture,a.fstatus,a.ftype from t_gai_cbi_single_scheme a" +
                " left join t_gai_cbi_theme_dataset b on a.fid = b.fid where b.fdatasetid = ?";
        List<DataThemeDTO> dataList = DB.query(dbRoute, sql, new Object[]{dataSetId}, rs -> {
            List<DataThemeDTO> list = new ArrayList<>(10);
            while (rs.next()) {
                DataThemeDTO dto = new DataThemeDTO();
                dto.setId(rs.getLong("fid"));
                dto.setScheme(rs.getString("fscheme"));
                dto.setName(rs.getString("fname"));
                dto.setDatasetId(rs.getLong("fdatasetid"));
                dto.setPicture(rs.getString("fpicture"));
                dto.setDesc(rs.getString("fdesc"));
                dto.setStatus(rs.getString("fstatus"));
                dto.setType(rs.getString("ftype"));
                list.add(dto);
            }
            return list;
        });
        // Runs one extra field query per scheme, so the number of queries is one plus the number
        // of matching schemes.
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (DataThemeDTO dto : dataList) {
                // Filtering on both fid and fdatasetid gives each multi-dataset scheme only the
                // fields that belong to this dataset, not its fields from other datasets.
                String queryEntry = "select fid,fentryid,fseq,foriginname,fname,fsynonyms,fdesc,ffieldid,findicator,fnumber,fstatus from t_gai_cbi_fieldconfig where fid = ? and fdatasetid = ? order by fseq";
                List<DataThemeFieldEntryDTO> entryList = DB.query(dbRoute, queryEntry, new Object[]{dto.getId(), dataSetId}, rs -> {
                    List<DataThemeFieldEntryDTO> list = new ArrayList<>(10);
                    while (rs.next()) {
                        DataThemeFieldEntryDTO entryDTO = new DataThemeFieldEntryDTO();
                        entryDTO.setId(rs.getLong("fid"));
                        entryDTO.setEntryId(rs.getLong("fentryid"));
                        entryDTO.setSeq(rs.getLong("fseq"));
                        entryDTO.setOriginName(rs.getString("foriginname"));
                        entryDTO.setName(rs.getString("fname"));
                        entryDTO.setFieldId(rs.getLong("ffieldid"));
                        entryDTO.setIndicator(rs.getString("findicator"));
                        entryDTO.setNumber(rs.getString("fnumber"));
                        entryDTO.setStatus(rs.getString("fstatus"));
                        list.add(entryDTO);
                    }
                    return list;
                });
                // Synonyms and descriptions are selected but not copied, so the attached entries
                // carry neither value.
                dto.setFieldEntryList(entryList);
            }
        }
        return dataList;
    }

    /**
     * 通过数据集查询所有运用到数据集的方案
     *
     * @param dataSetId 数据集id
     * @return List<DataThemeDTO>
     */
    public List<DataThemeDTO> queryByDataSet(Long dataSetId) {
        //查询单数据集主题
        List<DataThemeDTO> singleList = querySingleByDataSet(dataSetId);
        //查询多数据集主题
        List<DataThemeDTO> multiList = queryMultiByDataSet(dataSetId);
        // The lists built inside the DB.query callbacks are ArrayLists, so addAll works;
        // single-dataset schemes come first, followed by multi-dataset ones.
        singleList.addAll(multiList);
        return singleList;
    }

    /**
     * 通过数据集查询
     *
     * @param dataSetId 数据集id
     * @return List<DataThemeDTO>
     */
    public List<DataThemeDTO> querySingleByDataSet(Long dataSetId) {
        // Matches on the scheme's own fdatasetid column, unlike the multi variant, which goes
        // through the theme_dataset link table.
        String sql = "select fid,fscheme,fname,fdesc,fdatasetid,fpicture,fstatus,ftype from t_gai_cbi_single_scheme where fdatasetid = ?";
        List<DataThemeDTO> dataList = DB.query(dbRoute, sql, new Object[]{dataSetId}, rs -> {
            List<DataThemeDTO> list = new ArrayList<>(10);
            while (rs.next()) {
                DataThemeDTO dto = new DataThemeDTO();
                dto.setId(rs.getLong("fid"));
                dto.setScheme(rs.getString("fscheme"));
                dto.setName(rs.getString("fname"));
                dto.setDatasetId(rs.getLong("fdatasetid"));
                dto.setPicture(rs.getString("fpicture"));
                dto.setDesc(rs.getString("fdesc"));
                dto.setStatus(rs.getString("fstatus"));
                dto.setType(rs.getString("ftype"));
                list.add(dto);
            }
            return list;
        });
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (DataThemeDTO dto : dataList) {
                // Filters on the scheme id alone, with no dataset condition, so every field row of
                // the scheme is attached in fseq order.
                String queryEntry = "select fid,fentryid,fseq,foriginname,fname,fsynonyms,fdesc,ffieldid,findicator,fnumber,fstatus from t_gai_cbi_fieldconfig where fid = ? order by fseq";
                List<DataThemeFieldEntryDTO> entryList = DB.query(dbRoute, queryEntry, new Object[]{dto.getId()}, rs -> {
                    List<DataThemeFieldEntryDTO> list = new ArrayList<>(10);
                    while (rs.next()) {
                        DataThemeFieldEntryDTO entryDTO = new DataThemeFieldEntryDTO();
                        entryDTO.setId(rs.getLong("fid"));
                        entryDTO.setEntryId(rs.getLong("fentryid"));
                        entryDTO.setSeq(rs.getLong("fseq"));
                        entryDTO.setOriginName(rs.getString("foriginname"));
                        entryDTO.setName(rs.getString("fname"));
                        entryDTO.setFieldId(rs.getLong("ffieldid"));
                        entryDTO.setIndicator(rs.getString("findicator"));
                        entryDTO.setNumber(rs.getString("fnumber"));
                        entryDTO.setStatus(rs.getString("fstatus"));
                        list.add(entryDTO);
                    }
                    return list;
                });
                dto.setFieldEntryList(entryList);
            }
        }
        return dataList;
    }

    /**
     * 通过id查询单方案字段维护的服务类
     *
     * @param id 单方案id
     * @return List<DataThemeFieldEntryDTO>
     */
    public List<DataThemeFieldEntryDTO> querySingleFieldEntryById(Long id) {
        // Unlike the per-scheme loaders above, this mapping also fills synonyms; the result is
        // ordered by fseq and empty when the id has no rows.
        String sql = "select fid,fentryid,fseq,foriginname,fname,fsynonyms,fdesc,ffieldid,findicator,fnumber,fstatus from t_gai_cbi_fieldconfig where fid = ? order by fseq";
        return DB.query(dbRoute, sql, new Object[]{id}, rs -> {
            List<DataThemeFieldEntryDTO> list = new ArrayList<>(10);
            while (rs.next()) {
                DataThemeFieldEntryDTO entryDTO = new DataThemeFieldEntryDTO();
                entryDTO.setId(rs.getLong("fid"));
                entryDTO.setEntryId(rs.getLong("fentryid"));
                entryDTO.setSeq(rs.getLong("fseq"));
                entryDTO.setOriginName(rs.getString("foriginname"));
                entryDTO.setName(rs.getString("fname"));
                entryDTO.setFieldId(rs.getLong("ffieldid"));
                entryDTO.setIndicator(rs.getString("findicator"));
                entryDTO.setNumber(rs.getString("fnumber"));
                entryDTO.setStatus(rs.getString("fstatus"));
                entryDTO.setSynonyms(rs.getString("fsynonyms"));
                list.add(entryDTO);
            }
            return list;
        });
    }

    /**
     * 通过id查询多方案字段维护的服务类
     *
     * @param id 方案id
     * @return List<DataThemeFieldEntryDTO> 字段列表
     */
    public List<DataThemeFieldEntryDTO> queryMultiFieldEntryById(Long id) {
        // Field rows are kept only where their dataset appears in an enabled row of
        // t_gai_cbi_theme_dataset. The join matches on both scheme id and dataset id.
        String sql = "select a.fid,a.fentryid,a.fseq,a.foriginname,a.fname,a.fsynonyms,a.fdesc,a.ffieldid,a.findicator,a.fnumber,a.fstatus" +
                " from t_gai_cbi_fieldconfig a inner join t_gai_cbi_theme_dataset b on a.fid = b.fid and a.fdatasetid = b.fdatasetid where a.fid = ? and b.fstatus ='enable' order by a.fseq";
        // Because of the inner join, a field whose dataset link is missing, or whose link status
        // is not 'enable', is left out of the result entirely.
        return DB.query(dbRoute, sql, new Object[]{id}, rs -> {
            List<DataThemeFieldEntryDTO> list = new ArrayList<>(10);
            while (rs.next()) {
                DataThemeFieldEntryDTO entryDTO = new DataThemeFieldEntryDTO();
                entryDTO.setId(rs.getLong("fid"));
                entryDTO.setEntryId(rs.getLong("fentryid"));
                entryDTO.setSeq(rs.getLong("fseq"));
                entryDTO.setOriginName(rs.getString("foriginname"));
                entryDTO.setName(rs.getString("fname"));
                entryDTO.setFieldId(rs.getLong("ffieldid"));
                entryDTO.setIndicator(rs.getString("findicator"));
                entryDTO.setNumber(rs.getString("fnumber"));
                entryDTO.setStatus(rs.getString("fstatus"));
                entryDTO.setSynonyms(rs.getString("fsynonyms"));
                list.add(entryDTO);
            }
            return list;
        });
    }

    /**
     * 通过id查询业务词条维护的服务类
     *
     * @param id 单方案id
     * @return List<DataThemeBusinessEntryDTO> 业务词条列表
     */
    public List<DataThemeBusinessEntryDTO> queryBusinessEntryById(Long id) {
        // The selected fseq column only drives the ordering and is not copied into the DTO.
        String sql = "select fid,fentryid,fseq,fname,fsynonyms, fbusinesstermstatus from t_gai_cbi_business_word where fid = ? order by fseq";
        return DB.query(dbRoute, sql, new Object[]{id}, rs -> {
            List<DataThemeBusinessEntryDTO> list = new ArrayList<>(10);
            while (rs.next()) {
                DataThemeBusinessEntryDTO entryDTO = new DataThemeBusinessEntryDTO();
                entryDTO.setId(rs.getLong("fid"));
                entryDTO.setEntryId(rs.getLong("fentryid"));
                entryDTO.setBusinessName(rs.getString("fname"));
                entryDTO.setSynonyms(rs.getString("fsynonyms"));
                entryDTO.setBusinesstermstatus(rs.getString("fbusinesstermstatus"));
                list.add(entryDTO);
            }
            return list;
        });
    }

    /**
     * 通过id查询话术维护的服务类
     *
     * @param id 单方案id
     * @return List<DataThemePromptEntryDTO> 话术列表
     */
    public List<DataThemePromptEntryDTO> queryPromptEntryById(Long id) {
        // Ordered by fseq; each prompt row carries its sample question and the scale and dataset
        // it applies to as raw strings.
        String sql = "select fid,fentryid,fseq,fname,fsamplequestion,fapplyscale,fapplydataset from t_gai_cbi_prompt_config where fid = ? order by fseq";
        return DB.query(dbRoute, sql, new Object[]{id}, rs -> {
            List<DataThemePromptEntryDTO> list = new ArrayList<>(10);
            while (rs.next()) {
                DataThemePromptEntryDTO entryDTO = new DataThemePromptEntryDTO();
                entryDTO.setId(rs.getLong("fid"));
                entryDTO.setEntryId(rs.getLong("fentryid"));
                // fseq is read as an int here, while the field-entry loaders read it as a long.
                entryDTO.setSeq(rs.getInt("fseq"));
                entryDTO.setPromptName(rs.getString("fname"));
                entryDTO.setQuestion(rs.getString("fsamplequestion"));
                entryDTO.setApplyScale(rs.getString("fapplyscale"));
                entryDTO.setApplyDataset(rs.getString("fapplydataset"));
                list.add(entryDTO);
            }
            return list;
        });
    }

    /**
     * 删除服务类
     *
     * @param entryList 字段维护实体
     */
    public void deleteFieldEntry(List<DataThemeFieldEntryDTO> entryList) {
        //查询所有被删除的字段分录
        List<Long> entryIds = entryList.stream().map(DataThemeFieldEntryDTO::getEntryId).collect(Collectors.toList());
        // Built before the renumbering loop but executed only after it. Entry ids are numeric
        // Longs joined into an IN list, so the method expects a non-empty entryList.
        String sql = "delete from t_gai_cbi_fieldconfig where fentryid in (" + String.join(",", entryIds.stream().map(String::valueOf).toArray(String[]::new)) + ")";
        // Descending fseq order keeps each DTO's in-memory seq valid while rows shift. With rows
        // 1..6 and deletions at 2 and 5: handling 5 first turns 6 into 5; handling 2 then turns
        // 3,4,5,5 into 2,3,4,4. After the delete, the survivors are 1,2,3,4. Ascending order would
        // shift the row at 5 down before its stale value 5 was used, leaving a gap.
        entryList = entryList.stream().sorted(Comparator.comparing(DataThemeFieldEntryDTO::getSeq).reversed()).collect(Collectors.toList());
        for (int i = 0; i < entryList.size(); i++) {
            DataThemeFieldEntryDTO dto = entryList.get(i);
            String updateSeqSql = "update t_gai_cbi_fieldconfig set fseq = fseq - 1 where fid = ? and fseq > ? ";
            // getId() is the owning scheme's fid, so renumbering stays inside that scheme; every
            // row above the removed seq moves down by one.
            DB.update(dbRoute, updateSeqSql, new Object[]{dto.getId(), dto.getSeq()});
        }
        // Runs last, so the rows being deleted have already taken part in the shifts; removing
        // them leaves a contiguous sequence.
        DB.execute(dbRoute, sql);
    }

    /**
     * 更新多方案字段分录的状态
     *
     * @param entryIds 多方字段分录id 集合
     * @param status   状态
     */
    public void updateStatusFieldEntry(List<Long> entryIds, String status) {
        // Only the status and audit values are bound; the entry ids are joined into the SQL text
        // as numbers, and the list is expected to be non-empty.
        String sql = "update t_gai_cbi_fieldconfig set fstatus = ?,fmodifierfield = ?,fmodifydatefield = ? where fentryid in (" + String.join(",", entryIds.stream().map(String::valueOf).toArray(String[]::new)) + ")";
        DB.execute(dbRoute, sql, new Object[]{status, RequestContext.get().getCurrUserId(), new Date()});
    }

    /**
     * 更新字段字典分录服务类
     *
     * @param entryId    字段字典id
     * @param originName 原始对象
     * @param indicator  指标
     * @param fieldId    字段Id
     * @param seq        序号
     */
    public void updateEntry(Long entryId, String originName, String indicator, Long fieldId, Long seq) {
        // Matches by fentryid and rewrites origin name, indicator, field id and seq, but leaves
        // the display name, field code and status as they were.
        String sql = "update t_gai_cbi_fieldconfig set foriginname = ?,findicator = ?,ffieldid = ?,fseq = ?,fmodifierfield = ?,fmodifydatefield = ? where fentryid = ?";
        DB.update(DBRoute.of("aidb"), sql, new Object[]{originName, indicator, fieldId, seq, RequestContext.get().getCurrUserId(), new Date(), entryId});
    }

    /**
     * 插入一条字段字典分录
     *
     * @param fid        单据标识
     * @param fieldId    字段Id
     * @param seq        序号
     * @param number     字段编码
     * @param originName 原始对象
     * @param indicator  指标
     * @param dataSetId  数据集
     */
    public void insertEntry(Long fid, Long fieldId, Long seq, String number, String originName, String indicator, Long dataSetId) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        String insertSql = "insert into t_gai_cbi_fieldconfig(fid,fentryid,fseq,foriginname,fname,fstatus,fcreaterfield,fmodifierfield,fcreatedatefield,fmodifydatefield,ffieldid,findicator,fnumber,fdatasetid)" +
                " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // A new entry id comes from ID.genLongId(). originName fills both the original and the
        // display name, the status starts as "enable", and the current user and one timestamp fill
        // both the creator and the modifier columns.
        DB.execute(dbRoute, insertSql, new Object[]{fid, ID.genLongId(), seq, originName, originName, "enable", currUserId, currUserId, now, now, fieldId, indicator, number, dataSetId});
    }

    /**
     * 根据id查询方案
     *
     * @param id 方案id
     * @return DataThemeDTO 方案
     */
    public DataThemeDTO queryById(Long id) {
        // Only id, name and picture are loaded; the other DTO fields stay unset.
        String query = "select fid,fname,fpicture from t_gai_cbi_single_scheme where fid = ?";
        return DB.query(DBRoute.of("aidb"), query, new Object[]{id}, rs -> {
            DataThemeDTO dto = new DataThemeDTO();
            // Reads at most the first row, since fid is queried as a single scheme.
            if (rs.next()) {
                dto.setId(rs.getLong("fid"));
                dto.setName(rs.getString("fname"));
                dto.setPicture(rs.getString("fpicture"));
                return dto;
            }
            // Callers get null, not an empty DTO, when no scheme has this id.
            return null;
        });
    }

    /**
     * 更新单方案缩略图
     *
     * @param id            方案id
     * @param picturePath   新图片路径
     * @param originPicture 原始图片
     */
    public void updatePicture(Long id, String picturePath, String originPicture) {
        // Writes the new picture path and the original picture path together, along with the audit
        // columns.
        String updateSql = "update t_gai_cbi_single_scheme set fpicture = ?,foriginpicture = ?,fmodifierfield = ?,fmodifydatefield = ? where fid = ?";
        DB.update(DBRoute.of("aidb"), updateSql, new Object[]{picturePath, originPicture, RequestContext.get().getCurrUserId(), new Date(), id});
    }

    /**
     * 设置原始缩略图
     *
     * @param id             方案id
     * @param oldPicturePath 原始缩略图路径
     */
    public void setOldPicture(Long id, String oldPicturePath) {
        // Touches only foriginpicture, without changing fpicture or the audit columns.
        String updateSql = "update t_gai_cbi_single_scheme set foriginpicture = ?where fid = ?";
        DB.update(DBRoute.of("aidb"), updateSql, new Object[]{oldPicturePath, id});
    }

    /**
     * 更新图片
     *
     * @param isEnable 是否启用
     * @param id       方案id
     * @param name     方案名称
     */
    @SuppressWarnings("all")
    public void updatePicture(boolean isEnable, Long id, String name) {
        // Returns early, without generating anything, when no scheme row exists for the id.
        DataThemeDTO dto = queryById(id);
        if (dto == null) {
            return;
        }
        // nextInt(100000) yields 0..99999, and %05d pads it to five digits; for example, 42
        // becomes "00042".
        String randomStr = String.format("%05d", rand.nextInt(100000));
        // For example, name "Sales", isEnable true and draw 42 give "Sales_true_00042", so enabled
        // and disabled avatars of one name get different files.
        String fileName = String.format("%s_%s_%s", name, isEnable, randomStr);
        // The avatar is produced as a base64 string and then written to a picture named by
        // fileName; no table column is updated here.
        String picture_base64 = LetterAvatarUtil.generateAvatar(fileName, isEnable);
        LetterAvatarUtil.parseBase64ToPicture(picture_base64, fileName);
    }

    /**
     * 通过id查询单据名称
     *
     * @param id 单据标识
     * @return String 方案名称
     */
    public String queryName(Long id) {
        // Returns the first row's name, or null when the id is not found.
        String query = "select fname from t_gai_cbi_single_scheme where fid = ?";
        return DB.query(DBRoute.of("aidb"), query, new Object[]{id}, rs -> {
            if (rs.next()) {
                return rs.getString("fname");
            }
            return null;
        });
    }

    /**
     * 删除单据
     *
     * @param billId 单据标识
     */
    public void deleteBill(Long billId) {
        //删除方案
        String sql = "delete from t_gai_cbi_single_scheme where fid = ? ";
        // Removes the scheme row first and then, in turn, its field-config, business-word and
        // prompt-config rows, all keyed by the same fid.
        DB.execute(DBRoute.of("aidb"), sql, new Object[]{billId});
        //删除字段配置
        String field_entry = "delete from t_gai_cbi_fieldconfig where fid = ? ";
        DB.execute(DBRoute.of("aidb"), field_entry, new Object[]{billId});
        //删除业务词条
        String business_entry = "delete from t_gai_cbi_business_word where fid = ? ";
        DB.execute(DBRoute.of("aidb"), business_entry, new Object[]{billId});
        //删除话术配置
        String prompt_entry = "delete from t_gai_cbi_prompt_config where fid = ? ";
        DB.execute(DBRoute.of("aidb"), prompt_entry, new Object[]{billId});
    }

    /**
     * 通过数据集过滤方案名称
     *
     * @param dataSetId 数据集标识
     * @return List<String>
     */
    public List<String> queryNameByDataSet(Long dataSetId) {
        // Only schemes whose own fdatasetid matches are listed; multi-dataset links in
        // t_gai_cbi_theme_dataset are not consulted.
        String sql = "select fname from t_gai_cbi_single_scheme where fdatasetid = ?";
        return DB.query(dbRoute, sql, new Object[]{dataSetId}, rs -> {
            List<String> nameList = new ArrayList<>(10);
            while (rs.next()) {
                nameList.add(rs.getString("fname"));
            }
            return nameList;
        });
    }

    /**
     * 通过方案查询数据集信息
     *
     * @param dataSetId 数据集id
     * @return DataSetDTO
     */
    public DataSetDTO queryDataSetById(Long dataSetId) {
        // Relies on the batch lookup finding the dataset: get(0) throws IndexOutOfBoundsException
        // when the list is empty, so the id must exist.
        return queryDataSetByIds(Collections.singletonList(dataSetId)).get(0);
    }

    /**
     * Loads datasets by id, newest modification first, then attaches each one's metadata columns
     * in fseq order with one query per dataset. The id list is expected to be non-empty.
     */
    public List<DataSetDTO> queryDataSetByIds(List<Long> id) {
        //查询出所有数据集信息
        String querySql = "select fid,fname,fsourcetype,fstatus from t_gai_cbi_dataset where fid in (" +
                id.stream().map(String::valueOf).collect(Collectors.joining(",")) + ") order by fmodifytime desc";
        // The ids are joined into the SQL text, so this overload of DB.query is called without a
        // parameter array.
        List<DataSetDTO> datList = DB.query(dbRoute, querySql, rs -> {
            List<DataSetDTO> result = new ArrayList<>(10);
            while (rs.next()) {
                DataSetDTO dto = new DataSetDTO();
                dto.setId(rs.getLong("fid"));
                dto.setName(rs.getString("fname"));
                dto.setType(rs.getString("fsourcetype"));
                dto.setStatus(rs.getString("fstatus"));
                result.add(dto);
            }
            return result;
        });
        // Each dataset gets its own query; the entry DTOs carry name, entry id, index type and
        // field code, but no seq.
        for (DataSetDTO row : datList) {
            String queryEntry = "select fdisplayname,fentryid,findextype,ffieldcode from t_gai_cbi_dataset_meta where fid = ? order by fseq";
            row.setEntryList(DB.query(dbRoute, queryEntry, new Object[]{row.getId()}, rs -> {
                List<DataSetEntryDTO> entryList = new ArrayList<>(20);
                while (rs.next()) {
                    DataSetEntryDTO entry = new DataSetEntryDTO();
                    entry.setName(rs.getString("fdisplayname"));
                    entry.setEntryId(rs.getLong("fentryid"));
                    entry.setIndicator(rs.getString("findextype"));
                    entry.setNumber(rs.getString("ffieldcode"));
                    entryList.add(entry);
                }
                return entryList;
            }));
        }
        return datList;
    }

    /**
     * 同步数据集状态
     *
     * @param datasetId 数据集id
     * @param status    同步状态
     */
    public void syncDatSetStatus(Long datasetId, String status) {
        // The same sync status is written to single-dataset schemes and to multi-dataset link rows
        // that reference this dataset.
        String sql = "update t_gai_cbi_single_scheme set fdatasetsyncstatus = ? where fdatasetid = ?";
        String entrySql = "update t_gai_cbi_theme_dataset set fdatasetsyncstatus = ? where fdatasetid = ?";
        // The scheme table is updated before the link table; each statement runs on its own.
        DB.update(dbRoute, sql, new Object[]{status, datasetId});
        DB.update(dbRoute, entrySql, new Object[]{status, datasetId});
    }

    /**
     * 查询数据集状态
     *
     * @param datasetId 数据集id
     * @return String 数据集状态
     */
    public String queryDataSetStatus(Long datasetId) {
        // Delegates to the batch query with a one-element list. A dataset id with no row yields
        // null from map.get, not an empty string.
        Map<Long, String> result = queryDataSetStatus(Collections.singletonList(datasetId));
        if (result != null) {
            return result.get(datasetId);
        }
        // Reached only when the batch query returns null; otherwise a missing id gives null above.
        return "";
    }

    /**
     * 查询数据集状态
     *
     * @param datasetIds 数据集id
     * @return Map<Long, String> 数据集映射状态
     */
    public Map<Long, String> queryDataSetStatus(List<Long> datasetIds) {
        // The ids are joined as numbers into the IN list; the list is expected to be non-empty.
        String sql = "select fid,fstatus from t_gai_cbi_dataset where fid in (" +
                datasetIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
        // Duplicate fid rows would overwrite each other, with the last status read kept.
        return DB.query(dbRoute, sql, new Object[0], rs -> {
            Map<Long, String> map = new HashMap<>(10);
            while (rs.next()) {
                map.put(rs.getLong("fid"), rs.getString("fstatus"));
            }
            return map;
        });
    }

    /**
     * 查询数据集的名称和状态
     *
     * @param datasetIds 数据集id集合
     * @return Map<Long, Map < String, String>> 数据集
     */
    public Map<Long, Map<String, String>> queryDataSetNameAndStatus(List<Long> datasetIds) {
        String sql = "select fid,fstatus,fname from t_gai_cbi_dataset where fid in (" +
                datasetIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
        // Maps each dataset id to a small map with the keys "status" and "name", for example
        // {status=..., name=...}.
        return DB.query(dbRoute, sql, new Object[0], rs -> {
            Map<Long, Map<String, String>> map = new HashMap<>(10);
            while (rs.next()) {
                Map<String, String> row = new HashMap<>();
                row.put("status", rs.getString("fstatus"));
                row.put("name", rs.getString("fname"));
                map.put(rs.getLong("fid"), row);
            }
            return map;
        });
    }

    /**
     * 查询案例集
     *
     * @param id 方案标识
     * @return List<DataCaseSetEntryDTO> 案例集
     */
    public List<DataCaseSetEntryDTO> queryCaseSetEntryById(Long id) {
        // Only the scheme id, question and expected SQL are mapped; entry id and seq serve only
        // for ordering.
        String sql = "select fid,fentryid,fseq,fquestion,fexpectedsql from t_gai_cbi_caseset where fid = ? order by fseq";
        return DB.query(dbRoute, sql, new Object[]{id}, rs -> {
            List<DataCaseSetEntryDTO> list = new ArrayList<>(10);
            while (rs.next()) {
                DataCaseSetEntryDTO entryDTO = new DataCaseSetEntryDTO();
                entryDTO.setId(rs.getLong("fid"));
                entryDTO.setQuestion(rs.getString("fquestion"));
                entryDTO.setExpectedSql(rs.getString("fexpectedsql"));
                list.add(entryDTO);
            }
            return list;
        });
    }

    /**
     * 查询展示配置
     *
     * @param id 方案标识
     * @return List<DataShowConfigEntryDTO> 展示配置
     */
    public List<DataShowConfigEntryDTO> queryShowConfigEntryById(Long id) {
        // Ordered by fseq; each show-config row maps to a config name and a short name under the
        // scheme id.
        String sql = "select fid,fentryid,fseq,fname,fshortname from t_gai_cbi_show_config where fid = ? order by fseq";
        return DB.query(dbRoute, sql, new Object[]{id}, rs -> {
            List<DataShowConfigEntryDTO> list = new ArrayList<>(10);
            while (rs.next()) {
                DataShowConfigEntryDTO entryDTO = new DataShowConfigEntryDTO();
                entryDTO.setId(rs.getLong("fid"));
                entryDTO.setConfigName(rs.getString("fname"));
                entryDTO.setConfigShortName(rs.getString("fshortname"));
                list.add(entryDTO);
            }
            return list;
        });
    }
}
