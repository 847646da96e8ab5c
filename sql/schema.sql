-- Ventureplan2 database (PostgreSQL): every object the code names, in its plainest working form.
-- Load into an empty database: psql -h 127.0.0.1 -U postgres vp2 -f sql/schema.sql

CREATE TABLE gen_ug (
    ug_id serial PRIMARY KEY,
    ug_name text
);

CREATE TABLE vp_medewerker (
    medewerker_id serial PRIMARY KEY,
    ug_id int REFERENCES gen_ug
);

CREATE TABLE vp_doctype (
    doctype_id serial PRIMARY KEY,
    doctype_code text,
    test_dataurl text
);

CREATE TABLE vp_document (
    doc_id serial PRIMARY KEY,
    doctype_id int REFERENCES vp_doctype,
    medewerker_id int REFERENCES vp_medewerker,
    title text,
    locked int NOT NULL DEFAULT 0,
    lock_date timestamp
);

CREATE TABLE gen_document (
    doc_id serial PRIMARY KEY,
    name text,
    active int NOT NULL DEFAULT 1
);

CREATE TABLE vp_doc_version (
    doc_id int REFERENCES vp_document,
    version_nr int,
    provider_id int REFERENCES gen_document,
    PRIMARY KEY (doc_id, version_nr)
);

CREATE TABLE vp_doc_templates (
    doc_id int REFERENCES vp_document,
    doctype_id int REFERENCES vp_doctype
);

CREATE TABLE vp_task (
    task_id serial PRIMARY KEY,
    task_status int NOT NULL DEFAULT 0,
    date_submitted timestamp NOT NULL DEFAULT now(),
    task_type text,
    url text,
    data_url text,
    docstore_path text,
    filename text,
    doc_id int
);

CREATE TABLE p_message (
    p_message_id serial PRIMARY KEY,
    p_type text,
    p_email text,
    p_cc text,
    p_bcc text,
    p_subject text,
    p_content text,
    p_status int DEFAULT 0,
    p_senddate timestamp,
    p_reason_failed text
);

CREATE TABLE vp_organisation (
    org_id serial PRIMARY KEY,
    name text,
    clockwise_id int
);

CREATE TABLE vp_project (
    proj_id serial PRIMARY KEY,
    org_id int REFERENCES vp_organisation,
    name text,
    clockwise_id int
);

CREATE TABLE vp_contactpersoon (
    pers_id serial PRIMARY KEY,
    org_id int REFERENCES vp_organisation,
    name text,
    clockwise_id int
);

CREATE TABLE vp_change (
    id serial PRIMARY KEY,
    change_type text,
    item_type text,
    item_id int,
    target text,
    status int NOT NULL DEFAULT 0,
    error_count int NOT NULL DEFAULT 0,
    error_stack_trace text,
    createdate timestamp NOT NULL DEFAULT now(),
    executedate timestamp
);

CREATE TABLE gen_oauth2 (
    id serial PRIMARY KEY,
    access_token text,
    refresh_token text,
    expires_at timestamp
);

-- the changes still to push (status 9 is done), oldest first
CREATE SCHEMA vp_koppelingen;
CREATE VIEW vp_koppelingen.list AS
    SELECT id, change_type, item_type, item_id, target, status,
           error_stack_trace AS error_reason, error_count, createdate, executedate
      FROM vp_change
     WHERE status <> 9
     ORDER BY createdate, id;

-- percent-encodes every byte of the UTF-8 text but the unreserved characters
CREATE FUNCTION urlencode(text) RETURNS text LANGUAGE sql IMMUTABLE AS $$
    SELECT coalesce(string_agg(CASE WHEN c ~ '^[A-Za-z0-9._~-]$' THEN c
                               ELSE upper(regexp_replace(encode(convert_to(c, 'UTF8'), 'hex'), '(..)', '%\1', 'g'))
                               END, '' ORDER BY i), '')
      FROM regexp_split_to_table($1, '') WITH ORDINALITY AS t(c, i)
$$;

CREATE SCHEMA vp_documents;

CREATE FUNCTION vp_documents.getlastversion(int) RETURNS int LANGUAGE sql STABLE AS $$
    SELECT max(version_nr) FROM vp_doc_version WHERE doc_id = $1
$$;

-- locks the documents whose lock date has come
CREATE FUNCTION vp_documents.batch_lock() RETURNS void LANGUAGE sql AS $$
    UPDATE vp_document SET locked = 1 WHERE locked = 0 AND lock_date <= now()
$$;
