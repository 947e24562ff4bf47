-- Settings table; group 1, child 28 is the installation location (EPC 81).
CREATE TABLE public.config_info (
	id serial PRIMARY KEY,
	group_id integer NOT NULL,
	child_id integer NOT NULL,
	name text NOT NULL
);

INSERT INTO public.config_info (group_id, child_id, name) VALUES (1, 28, '00');
