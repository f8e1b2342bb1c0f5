-- Tables of the approval back end, created at start when missing, with their seed rows.

CREATE TABLE IF NOT EXISTS FF_DEPT (
    deptComp VARCHAR(64) NOT NULL,
    deptId VARCHAR(64) NOT NULL,
    deptPid VARCHAR(64),
    deptName VARCHAR(128),
    deptLeaf VARCHAR(8),
    deptLevel VARCHAR(8),
    deptType VARCHAR(16) DEFAULT '0',
    deptState VARCHAR(8) DEFAULT '1',
    deptOpUid VARCHAR(64),
    deptCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    deptUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (deptComp, deptId)
);

CREATE TABLE IF NOT EXISTS FF_EMPLOYEE (
    empComp VARCHAR(64) NOT NULL,
    empId VARCHAR(64) NOT NULL,
    empUid VARCHAR(64),
    empName VARCHAR(128),
    empMobi VARCHAR(32),
    empDept VARCHAR(64),
    empCity VARCHAR(64),
    empGender VARCHAR(8),
    empWorkId VARCHAR(64),
    empIdcard VARCHAR(64),
    empRank VARCHAR(64),
    empMail VARCHAR(128),
    empWechat VARCHAR(128),
    empAgent VARCHAR(64),
    empSecty VARCHAR(64),
    empAgentName VARCHAR(128),
    empSectyName VARCHAR(128),
    empAccNo VARCHAR(64),
    empState VARCHAR(8) DEFAULT '1',
    empOpUid VARCHAR(64),
    empCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    empUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (empComp, empId)
);

CREATE TABLE IF NOT EXISTS FF_ORGN (
    orgnComp VARCHAR(64) NOT NULL,
    orgnDept VARCHAR(64) NOT NULL,
    orgnEmpId VARCHAR(64) NOT NULL,
    orgnJobs TEXT,
    orgnJobNames VARCHAR(255),
    orgnState VARCHAR(8) DEFAULT '1',
    orgnOpUid VARCHAR(64),
    orgnCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    orgnUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (orgnComp, orgnEmpId, orgnDept)
);

CREATE TABLE IF NOT EXISTS FF_JOB (
    jobComp VARCHAR(64) NOT NULL,
    jobNo VARCHAR(64) NOT NULL,
    jobName VARCHAR(128),
    jobState VARCHAR(8) DEFAULT '1',
    jobOpUid VARCHAR(64),
    jobCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    jobUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (jobComp, jobNo)
);

CREATE TABLE IF NOT EXISTS FF_RANK (
    rankComp VARCHAR(64) NOT NULL,
    rankId VARCHAR(64) NOT NULL,
    rankName VARCHAR(128),
    rankMark VARCHAR(8) DEFAULT '0',
    rankState VARCHAR(8) DEFAULT '1',
    rankOpUid VARCHAR(64),
    rankCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    rankUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (rankComp, rankId)
);

CREATE TABLE IF NOT EXISTS FF_BIZ (
    bizComp VARCHAR(64) NOT NULL,
    bizNo VARCHAR(64),
    bizFlowNo VARCHAR(64) NOT NULL,
    bizName VARCHAR(128),
    bizCode VARCHAR(255),
    bizDesc VARCHAR(255),
    bizMark VARCHAR(8) DEFAULT '1',
    bizLevel VARCHAR(8),
    bizScope TEXT,
    bizJobs TEXT,
    bizCheck VARCHAR(64),
    bizState VARCHAR(8) DEFAULT '1',
    bizOpUid VARCHAR(64),
    bizCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    bizUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (bizComp, bizFlowNo)
);

CREATE TABLE IF NOT EXISTS FF_MODE (
    modeComp VARCHAR(64) NOT NULL,
    modeId VARCHAR(64) NOT NULL,
    modePid VARCHAR(64),
    modeName VARCHAR(128),
    modeType VARCHAR(8) DEFAULT '0',
    modeTier VARCHAR(8),
    modeTag VARCHAR(64),
    modeIdx VARCHAR(16),
    modeIcon VARCHAR(64),
    modeInForm VARCHAR(8) DEFAULT '1',
    modeInTmpl VARCHAR(8) DEFAULT '1',
    modeInFlow VARCHAR(8) DEFAULT '1',
    modeFormNo VARCHAR(64),
    modeTmplNo VARCHAR(64),
    modeBizNo VARCHAR(64),
    modeState VARCHAR(8) DEFAULT '1',
    modeOpUid VARCHAR(64),
    modeCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    modeUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (modeComp, modeId)
);

CREATE TABLE IF NOT EXISTS FF_FORM (
    formComp VARCHAR(64) NOT NULL,
    formNo VARCHAR(64) NOT NULL,
    formIdx INT NOT NULL,
    formKey VARCHAR(64),
    formName VARCHAR(128),
    formType VARCHAR(32),
    formState VARCHAR(8) DEFAULT '1',
    formOpUid VARCHAR(64),
    formCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (formComp, formNo, formIdx)
);

CREATE TABLE IF NOT EXISTS FF_TMPL (
    tmplComp VARCHAR(64) NOT NULL,
    tmplNo VARCHAR(64) NOT NULL,
    tmplModelId VARCHAR(64) NOT NULL DEFAULT '',
    tmplState VARCHAR(8) DEFAULT '1',
    tmplOpUid VARCHAR(64),
    tmplCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    tmplUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (tmplComp, tmplNo, tmplModelId)
);

CREATE TABLE IF NOT EXISTS FF_NODE (
    nodeComp VARCHAR(64) NOT NULL,
    nodeFlowNo VARCHAR(64) NOT NULL,
    nodeNo VARCHAR(64) NOT NULL,
    nodeName VARCHAR(128),
    nodeParent VARCHAR(64) NOT NULL,
    nodeStyle VARCHAR(8),
    nodeTier VARCHAR(8),
    nodeStep VARCHAR(16),
    nodeType VARCHAR(16),
    nodeRules TEXT,
    nodeScope VARCHAR(255),
    nodeJob VARCHAR(64),
    nodeOpUid VARCHAR(64),
    nodeCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    nodeUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (nodeComp, nodeFlowNo, nodeNo)
);

CREATE TABLE IF NOT EXISTS FF_TASK (
    taskComp VARCHAR(64) NOT NULL,
    taskId VARCHAR(128) NOT NULL,
    taskMode TEXT,
    taskNodeNo VARCHAR(64),
    taskFlowNo VARCHAR(64),
    taskEmpId VARCHAR(64),
    taskEmpName VARCHAR(128),
    taskDept VARCHAR(64),
    taskTitle VARCHAR(255),
    taskSecty VARCHAR(64),
    taskState VARCHAR(8) DEFAULT '1',
    taskOpUid VARCHAR(64),
    taskFormData TEXT,
    taskCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    taskUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (taskComp, taskId)
);

CREATE TABLE IF NOT EXISTS FF_WORK (
    workComp VARCHAR(64) NOT NULL,
    workTaskId VARCHAR(128) NOT NULL,
    workNodeNo VARCHAR(64) NOT NULL,
    workIdx INT NOT NULL DEFAULT 0,
    workEmpId VARCHAR(64),
    workEmpName VARCHAR(128),
    workAgent VARCHAR(64),
    workComment VARCHAR(1024),
    workESign VARCHAR(1024),
    workState VARCHAR(8) DEFAULT '1',
    workOpUid VARCHAR(64),
    workCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    workUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (workComp, workTaskId, workNodeNo, workIdx)
);

CREATE TABLE IF NOT EXISTS FF_ENUM (
    enumComp VARCHAR(64) NOT NULL,
    enumKey VARCHAR(64) NOT NULL,
    enumVal TEXT,
    enumTag VARCHAR(128),
    enumNote VARCHAR(255),
    enumOpUid VARCHAR(64),
    enumCreate DATETIME DEFAULT CURRENT_TIMESTAMP,
    enumUpdate DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (enumComp, enumKey)
);

-- the root mode of company "0", which a top-level mode's parent reaches
INSERT IGNORE INTO FF_MODE (modeComp, modeId, modePid, modeName, modeType, modeTier, modeTag)
VALUES ('0', '0', '', 'root', '0', '0', '');

-- the default flow template that getNodeList falls back to
INSERT IGNORE INTO FF_NODE (nodeComp, nodeFlowNo, nodeNo, nodeName, nodeParent, nodeStyle, nodeTier, nodeRules)
VALUES ('0', 'flowNo00', '01', 'flow', '0', '1', '1', '[]'),
       ('0', 'flowNo00', '0101', 'approve', '01', '0', '2', '[]');
