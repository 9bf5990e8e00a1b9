-- Tables of the DMS database that the client reads and writes (de.bravania.client.db, de.bravania.shared.db, de.bravania.client.log)
CREATE TABLE IF NOT EXISTS server_property (
	plugin varchar NOT NULL DEFAULT '',
	property_key varchar NOT NULL,
	property_value text,
	PRIMARY KEY (plugin, property_key)
);

CREATE TABLE IF NOT EXISTS logs (
	id bigserial PRIMARY KEY,
	log_timestamp timestamp NOT NULL,
	origin int NOT NULL DEFAULT 2,
	level varchar,
	logger varchar,
	thread varchar,
	message text,
	exception text,
	mdc text,
	employee_id int,
	company_code int,
	employee_login varchar,
	employee_name varchar,
	hostname varchar,
	client_uuid varchar
);

CREATE TABLE IF NOT EXISTS user_property (
	company_code smallint NOT NULL,
	employee_id int NOT NULL,
	hostname varchar NOT NULL DEFAULT '',
	interface varchar NOT NULL DEFAULT '',
	property_key varchar NOT NULL,
	property_value text,
	PRIMARY KEY (company_code, employee_id, hostname, interface, property_key)
);

CREATE TABLE IF NOT EXISTS db_file (
	id bigserial PRIMARY KEY,
	service varchar NOT NULL DEFAULT '',
	company_code int,
	name varchar,
	media_type varchar,
	direction varchar,
	trace_file boolean NOT NULL DEFAULT false,
	archive_file boolean NOT NULL DEFAULT false,
	interface varchar,
	description text,
	delete_after timestamptz,
	data bytea NOT NULL,
	created_at timestamptz NOT NULL DEFAULT now()
);
