-- Tables read by the statements of mapper/common.xml (MariaDB).

CREATE TABLE IF NOT EXISTS account (
    sid    VARCHAR(32) NOT NULL PRIMARY KEY,
    token  VARCHAR(64) NOT NULL,
    -- 0 or 2: not active; 6: closed
    status INT         NOT NULL
);

CREATE TABLE IF NOT EXISTS app (
    app_id   VARCHAR(32) NOT NULL PRIMARY KEY,
    sid      VARCHAR(32) NOT NULL,
    status   INT         NOT NULL,
    app_type INT         NOT NULL
);

-- protected numbers
CREATE TABLE IF NOT EXISTS black_mobile (
    mobile VARCHAR(32) NOT NULL PRIMARY KEY
);

-- the IP addresses an app may call from, separated by ';'
CREATE TABLE IF NOT EXISTS white_list (
    app_id        VARCHAR(32)   NOT NULL PRIMARY KEY,
    white_address VARCHAR(1024) NOT NULL
);

-- at most *RateCount requests a number within *RateTime seconds
CREATE TABLE IF NOT EXISTS rate_limit (
    app_id            VARCHAR(32) NOT NULL PRIMARY KEY,
    callbackRateCount INT,
    callbackRateTime  INT,
    voiceRateCount    INT,
    voiceRateTime     INT,
    safeCallRateCount INT,
    safeCallRateTime  INT,
    ipccRateCount     INT,
    ipccRateTime      INT
);

-- chargeModel 0: prepaid; sid '0' holds the default of each product
CREATE TABLE IF NOT EXISTS charge_model (
    sid         VARCHAR(32) NOT NULL,
    product     VARCHAR(16) NOT NULL,
    chargeModel INT         NOT NULL,
    PRIMARY KEY (sid, product)
);

CREATE TABLE IF NOT EXISTS sensitive_word (
    id   INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    word VARCHAR(255) NOT NULL
);
